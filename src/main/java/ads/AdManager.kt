/*
 * Loads Google Mobile Ads for the app: native ads through loaders built here and filled into the
 * native_big layout, and one interstitial that is kept until it is shown and closed.
 * loadInterstitial must finish before interstitial() returns an ad. setAdCallback must be called
 * after that load, because it attaches only to the ad kept at that moment. Unit ids come from
 * AppConfig's ad config and are picked by index.
 */
package ads

import android.content.Context
import android.widget.Button
import android.widget.TextView

import app.AppConfig

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.R

/**
 * One per app: builds native loaders and keeps the last loaded full-screen ad. Unit ids are read
 * from the app config on each request.
 */
class AdManager private constructor(private val context: Context) {
    /**
     * Holds only the most recently loaded interstitial; a later load replaces it, and a dismissal
     * set up through setAdCallback clears it.
     */
    private var kept: InterstitialAd? = null

    /**
     * Returns an unbuilt builder so the caller can add its listener and options; an index past
     * nativeUnits throws IndexOutOfBoundsException.
     */
    fun nativeAdLoader(index: Int) =
        AdLoader.Builder(context, AppConfig.getInstance(context).adConfig().nativeUnits[index])

    /**
     * Fills the views of layout native_big from the ad and registers them on the ad view.
     */
    fun populateNativeAd(ad: NativeAd, adView: NativeAdView) {
        adView.headlineView = adView.findViewById<TextView>(R.id.ad_headline).apply { text = ad.headline }
        adView.bodyView = adView.findViewById<TextView>(R.id.ad_body).apply { text = ad.body }
        adView.callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action).apply { text = ad.callToAction }
        adView.setNativeAd(ad)
    }

    fun loadInterstitial(index: Int) {
        InterstitialAd.load(
            context,
            AppConfig.getInstance(context).adConfig().interstitialUnits[index],
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // A failed load touches nothing, so the earlier kept ad, or null, stays in
                    // place.
                    kept = ad
                }
            }
        )
    }

    fun interstitial(): InterstitialAd? = kept

    /**
     * Set on the kept ad; when it is closed it is dropped (a shown ad is used up), then the
     * callback runs.
     */
    fun setAdCallback(callback: AdManagerCallback) {
        // With no ad kept, nothing is attached and this callback is never invoked.
        kept?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                kept = null
                callback.onAdDismissed()
            }
        }
    }

    companion object {
        private var instance: AdManager? = null

        /**
         * Reuses the instance only while it was built for the same application context; otherwise
         * a new one replaces it, and the old kept ad goes with it.
         */
        fun getInstance(context: Context) = instance?.takeIf { it.context == context.applicationContext }
            ?: AdManager(context.applicationContext).also { instance = it }
    }
}
