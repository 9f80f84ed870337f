// Stand-in for the Ralderio ad SDK's prefetch result (the ad service is not rebuilt).
package com.ralderio.sdk;

public class CvPreloaderResponse {

	public boolean isError;
	public String message;

	CvPreloaderResponse(boolean isError, String message) {
		this.isError = isError;
		this.message = message;
	}
}
