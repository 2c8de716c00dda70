// Stand-in for the OpenVPN engine: starts a profile's tunnel by a TCP connect to its remote.
package de.blinkt.openvpn

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus
import java.net.InetSocketAddress
import java.net.Socket
import w8.b_2
import w8.f_2

class LaunchVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uuid = intent.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID")
        val p = f_2.g(this).byUuid(uuid)
        if (p != null) Thread {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(p.host, p.port), 3000)
                Handler(Looper.getMainLooper()).post {
                    OpenVPNService.tunnel?.close()
                    OpenVPNService.tunnel = s
                    f_2.connected = uuid
                    VpnStatus.setConnectedVPN(uuid)
                    VpnStatus.updateStateString("CONNECTED", "", b_2.LEVEL_CONNECTED)
                }
            } catch (_: Exception) {
                s.close()
            }
        }.start()
        finish()
    }
}
