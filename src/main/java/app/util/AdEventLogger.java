/*
 * Ad listener whose callbacks each only read the AppUtils.DEBUG constant, which is 0; none of them
 * changes state or calls out.
 */
package app.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class AdEventLogger extends AdListener {
    @Override
    public void onAdLoaded() {
        int debug = AppUtils.DEBUG;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError errorCode) {
        int debug = AppUtils.DEBUG;
        // Appending the LoadAdError uses its toString text.
        new StringBuilder().append("Failed to load ad: errorCode=").append(errorCode);
    }

    @Override
    public void onAdImpression() {
        int debug = AppUtils.DEBUG;
    }

    @Override
    public void onAdOpened() {
        int debug = AppUtils.DEBUG;
    }

    @Override
    public void onAdClicked() {
        int debug = AppUtils.DEBUG;
    }

    @Override
    public void onAdClosed() {
        int debug = AppUtils.DEBUG;
    }
}
