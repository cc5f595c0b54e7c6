// Stand-in for Google Mobile Ads' AdListener (the ads SDK is not served here). No ad is loaded,
// so nothing calls these but the app's own code.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
