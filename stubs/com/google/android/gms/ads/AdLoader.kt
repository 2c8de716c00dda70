// Stand-in for the Google Mobile Ads service: every load posts a plain test ad naming its unit.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(private val b: Builder) {
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            b.listener?.onNativeAdLoaded(NativeAd("Test ad: ${b.adUnitId}", "A plain test ad.", "Open"))
        }
    }

    class Builder(context: Context, val adUnitId: String) {
        internal var listener: NativeAd.OnNativeAdLoadedListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        /**
         * The listener is dropped, so onAdFailedToLoad never runs; the real SDK calls it when a
         * load fails.
         */
        fun withAdListener(listener: AdListener) = this
        fun build() = AdLoader(this)
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class VideoOptions {
    class Builder {
        fun build() = VideoOptions()
    }
}

data class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}
