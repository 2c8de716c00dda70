/*
 * Broadcast plumbing between the UI and V2RayVpnService. Each message carries an int under "key"
 * and a payload under "content". setPackage limits delivery to this app's receivers.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util

import android.content.Context
import android.content.Intent

object MessageUtil {
    const val ACTION_SERVICE = "fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.action.service"
    private const val ACTION_UI = "fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.action.activity"

    fun sendMsg2Service(ctx: Context, what: Int, content: String) =
        ctx.sendBroadcast(Intent(ACTION_SERVICE).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content))

    fun sendMsg2UI(ctx: Context, what: Int, content: Int) =
        ctx.sendBroadcast(Intent(ACTION_UI).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content))
}
