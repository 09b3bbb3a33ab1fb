// Stand-in for Google Mobile Ads: an ad is loaded once asked for;
// show() logs a loaded ad as shown, and it is loaded no more.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is ignored here, whereas Google Mobile Ads throws on loadAd without one.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.d("ads", getClass().getSimpleName() + " shown");
        }
    }
}
