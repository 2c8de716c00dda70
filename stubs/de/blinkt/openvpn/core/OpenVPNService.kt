// Stand-in for the OpenVPN engine: the service holding the tunnel (an open TCP socket).
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.net.Socket
import w8.b_2

class OpenVPNService : Service() {
    override fun onBind(intent: Intent?): IBinder = object : IOpenVPNServiceInternal.Stub() {
        override fun s5(replaceConnection: Boolean) = stop()

        override fun h0(b: Boolean) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == DISCONNECT_VPN) stop()
        return START_NOT_STICKY
    }

    companion object {
        /** Set when the user asked for the disconnect. */
        @JvmField var U = false
        const val DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN"
        @JvmField var tunnel: Socket? = null

        /** Closes the tunnel; state NOPROCESS. */
        @JvmStatic fun stop(): Boolean {
            tunnel?.close()
            tunnel = null
            VpnStatus.updateStateString("NOPROCESS", "", b_2.LEVEL_NOTCONNECTED)
            return true
        }
    }
}
