/*
 * Starts V2RayVpnService as a plain started service; the service reads the selected server itself.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.service

import android.content.Context
import android.content.Intent

object V2RayServiceManager {
    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
