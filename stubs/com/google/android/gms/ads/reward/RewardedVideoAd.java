// Stand-in for Google Mobile Ads: loaded and shown as an InterstitialAd is.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class RewardedVideoAd extends InterstitialAd {

    public RewardedVideoAd() {
        super(null);
    }

    /**
     * The ad unit id is ignored.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        loadAd(request);
    }
}
