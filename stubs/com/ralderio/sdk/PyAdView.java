// Stand-in for the Ralderio ad SDK's ad view (the ad service is not rebuilt; see CvAdView).
package com.ralderio.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class PyAdView extends CvAdView {

	public PyAdView(Context context) {
		super(context, null);
	}

	public PyAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
