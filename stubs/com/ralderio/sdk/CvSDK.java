// Stand-in for the Ralderio ad SDK's global entry points: no ad service, so nothing to key or count.
package com.ralderio.sdk;

import android.app.Activity;

public class CvSDK {

	public static void regeneratePiKey() {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause() {
	}
}
