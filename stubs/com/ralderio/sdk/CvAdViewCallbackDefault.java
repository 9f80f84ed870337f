// Stand-in for the Ralderio ad SDK's default ad view callback (the ad service is not rebuilt).
package com.ralderio.sdk;

public class CvAdViewCallbackDefault {

	public String getCategories(CvAdView adView) {
		return null;
	}

	public void onLoad(CvAdView adView) {
	}

	public void onError(CvAdView adView, String message, int code) {
	}
}
