/*
 * Ad listener that only logs native ad load failures under the mtestad tag; every other ad event
 * keeps the empty default behaviour.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class NativeAdFailedListener : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d("mtestad", "native failed to load $loadAdError")
    }
}
