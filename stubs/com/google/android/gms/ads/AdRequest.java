// Stand-in for com.google.android.gms.ads.AdRequest of the old Mobile Ads SDK (not served here).
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code the stand-ins report for every load: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
