// Stand-in for the OpenVPN engine: starts a profile's tunnel by a TCP connect to its remote.
package de.blinkt.openvpn

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import java.net.InetSocketAddress
import java.net.Socket

class LaunchVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uuid = intent.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID")
        val p = ProfileManager.getInstance(this).byUuid(uuid)
        // Asks no VPN consent and starts no service; the real activity calls VpnService.prepare
        // first.
        if (p != null) Thread {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(p.host, p.port), 3000)
                Handler(Looper.getMainLooper()).post {
                    OpenVPNService.tunnel?.close()
                    OpenVPNService.tunnel = s
                    VpnStatus.setConnectedVPN(uuid)
                    VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED)
                }
            } catch (_: Exception) {
                s.close()
            }
        }.start()
        finish()
    }
}
