/*
 * Builds an ad view or an interstitial for a given unit id, attaches the caller's listener and
 * starts a load with an empty request. The object comes back at once, before loading finishes, and
 * the listener reports how the load went.
 */
package com.selnetro.android.util;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates an ad for a unit id with the caller's listener and starts loading it. The screens put
 * a loaded banner into their container with LauncherActivity.attachAdView.
 */
public class AdHelper {

    /**
     * The two banner methods differ only in the AdSize they pass on.
     */
    public static AdView loadBanner(Context context, String unitId, AdListener listener) {
        return loadBanner(context, AdSize.BANNER, unitId, listener);
    }

    public static AdView loadLargeBanner(Context context, String unitId, AdListener listener) {
        return loadBanner(context, AdSize.LARGE_BANNER, unitId, listener);
    }

    private static AdView loadBanner(Context context, AdSize size, String unitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(unitId);
        // The listener is set before loadAd, so it receives this load's callbacks.
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static InterstitialAd loadInterstitial(Context context, String unitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Not yet loaded when returned; the caller keeps it and shows it after its listener
        // reports the load.
        return interstitialAd;
    }
}
