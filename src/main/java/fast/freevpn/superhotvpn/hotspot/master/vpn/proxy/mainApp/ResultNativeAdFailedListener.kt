/*
 * Logs native ad load failures for ResultActivity under the mtestad tag; all other AdListener
 * callbacks keep their empty defaults.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class ResultNativeAdFailedListener : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d("mtestad", "native failed to load $loadAdError")
    }
}
