// Stand-in for the Ralderio ad SDK's close button position (only named as a type by AdWrapperListener).
package com.ralderio.sdk.adview;

public enum CloseButtonPosition {
}
