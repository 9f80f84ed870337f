// Stand-in for Google Play services Ads' PublisherAdRequest (the ad service is not rebuilt; no targeting).
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
