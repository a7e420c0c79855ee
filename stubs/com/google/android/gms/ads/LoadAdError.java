// Stand-in for the Google Mobile Ads load error (an ad service, not rebuilt here): only its code.
package com.google.android.gms.ads;

public class LoadAdError {

    private final int mCode;

    LoadAdError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
