/*
 * Receives the interstitial load result and reports it to the mediation listener on behalf of the
 * adapter. A failure passes the LoadAdError straight through. A success stores the ad on the
 * adapter, hooks up an InterstitialContentCallback sharing the same adapter and listener, and only
 * then announces the load.
 */
package ads.mediation;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;

public final class InterstitialLoadListener extends InterstitialAdLoadCallback {
    public final AbstractAdViewAdapter adapter;
    public final MediationInterstitialListener listener;

    public InterstitialLoadListener(AbstractAdViewAdapter abstractAdViewAdapter, MediationInterstitialListener mediationInterstitialListener) {
        adapter = abstractAdViewAdapter;
        listener = mediationInterstitialListener;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        listener.onAdFailedToLoad(adapter, loadAdError);
    }

    @Override
    public final void onAdLoaded(InterstitialAd interstitialAd) {
        adapter.mInterstitialAd = interstitialAd;
        // Attached before onAdLoaded, so a show started from the listener's callback already
        // reports open and close.
        interstitialAd.setFullScreenContentCallback(new InterstitialContentCallback(adapter, listener));
        listener.onAdLoaded(adapter);
    }
}
