// Stand-in for the Ralderio ad SDK's ad view: shows a plain placeholder ad and reports on the main thread.
package com.ralderio.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CvAdView extends FrameLayout {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loader = new Runnable() {
		@Override
		public void run() {
			load();
		}
	};
	private int adSpaceId;
	private int refreshInterval;
	private CvAnimationType animationType = CvAnimationType.NONE;
	private CvAdViewCallbackDefault callback = new CvAdViewCallbackDefault();

	public CvAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdSpaceId(int adSpaceId) {
		this.adSpaceId = adSpaceId;
	}

	public void setRefreshInterval(int seconds) {
		refreshInterval = seconds;
	}

	public void setAnimationType(CvAnimationType animationType) {
		this.animationType = animationType;
	}

	public void setVisibilityTrackingEnabled(boolean enabled) {
		// no view counting without the ad service
	}

	public void setCallback(CvAdViewCallbackDefault callback) {
		this.callback = callback;
	}

	public void prefetch(final CvContentManager.PreloaderListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPreloaderFinish(adSpaceId > 0 ? new CvPreloaderResponse(false, "")
						: new CvPreloaderResponse(true, "invalid ad space " + adSpaceId));
			}
		});
	}

	public void reload() {
		handler.removeCallbacks(loader);
		handler.post(loader);
	}

	private void load() {
		if (adSpaceId <= 0) {
			callback.onError(this, "invalid ad space " + adSpaceId, 1);
			return;
		}
		TextView ad = new TextView(getContext());
		ad.setText("Ad");
		ad.setTextColor(Color.WHITE);
		ad.setTextSize(32);
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(0xFF2E7D32);
		Animation animation = animationType == CvAnimationType.FADE ? new AlphaAnimation(0f, 1f)
				: animationType == CvAnimationType.TOP_BOTTOM ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f) : null;
		removeAllViews();
		addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (animation != null) {
			animation.setDuration(500);
			ad.startAnimation(animation);
		}
		callback.onLoad(this);
		if (refreshInterval > 0)
			handler.postDelayed(loader, refreshInterval * 1000L);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(loader);
		super.onDetachedFromWindow();
	}
}
