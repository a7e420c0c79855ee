// Stand-in for the Google Mobile Ads request (an ad service, not rebuilt here): it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /** The service had no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
