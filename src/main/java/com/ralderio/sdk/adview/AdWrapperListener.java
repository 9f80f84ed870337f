/*
 * Callbacks an ad wrapper reports to its host: init outcome, readiness, first tap, resize, expand,
 * close, animation end, URL decisions and placement restore.
 */
package com.ralderio.sdk.adview;

public interface AdWrapperListener {

	void onInit();

	void onInitError(String errorMessage, boolean nativeErrorOccurred);

	void onReady();

	void firstTapReceived();

	void resize(int width, int height, CloseButtonPosition position);

	void expand();

	void close();

	void onAnimationFinished();

	boolean shouldLoadUrl(String url);

	void restorePlacement();
}
