// Stand-in for the Ralderio ad SDK's animation types (the ad service is not rebuilt).
package com.ralderio.sdk;

public enum CvAnimationType {
	TOP_BOTTOM, FADE, NONE
}
