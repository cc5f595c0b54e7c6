/*
 * Copies each content field of a loaded UnifiedNativeAd, along with its video controller, into
 * this mediation mapper in the constructor, so the mediation layer reads the ad through this
 * object. The mapper also sets both override flags, so impression recording and click handling go
 * through its own trackViews.
 */
package ads.mediation;

import android.view.View;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.zze;
import com.google.android.gms.ads.formats.zzg;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

import java.util.Map;

public final class AdMobNativeAdMapper extends UnifiedNativeAdMapper {

    public AdMobNativeAdMapper(UnifiedNativeAd ad) {
        this.setHeadline(ad.getHeadline());
        this.setImages(ad.getImages());
        this.setBody(ad.getBody());
        this.setIcon(ad.getIcon());
        this.setCallToAction(ad.getCallToAction());
        this.setAdvertiser(ad.getAdvertiser());
        this.setStarRating(ad.getStarRating());
        this.setStore(ad.getStore());
        this.setPrice(ad.getPrice());
        this.zzb(ad.zza());
        // Both flags must be set for the mediation layer to hand impressions and clicks to this
        // mapper instead of doing its own tracking.
        this.setOverrideImpressionRecording(true);
        this.setOverrideClickHandling(true);
        this.zza(ad.getVideoController());
    }

    @Override
    public final void trackViews(View view, Map<String, View> map, Map<String, View> map2) {
        // Tracking native ad views ends in a NullPointerException.
        if (view instanceof zzg) {
            throw null;
        }
        if (zze.zza.get(view) != null) {
            throw null;
        }
    }
}
