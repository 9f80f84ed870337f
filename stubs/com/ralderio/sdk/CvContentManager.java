// Stand-in for the Ralderio ad SDK's content manager, only its prefetch listener (the ad service is not rebuilt).
package com.ralderio.sdk;

public class CvContentManager {

	public interface PreloaderListener {
		void onPreloaderFinish(CvPreloaderResponse preloaderResponse);
	}
}
