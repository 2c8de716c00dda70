// Stand-in for the OpenVPN engine: the service holding the tunnel (an open TCP socket).
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.net.Socket

class OpenVPNService : Service() {
    override fun onBind(intent: Intent?): IBinder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean) = stop()

        // Does nothing here; the real service pauses or resumes the tunnel.
        override fun userPause(shouldBePaused: Boolean) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == DISCONNECT_VPN) stop()
        return START_NOT_STICKY
    }

    companion object {
        /** Set when the user asked for the disconnect. */
        @JvmField var userDisconnected = false
        const val DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN"
        @JvmField var tunnel: Socket? = null

        /** Closes the tunnel; state NOPROCESS. */
        @JvmStatic fun stop(): Boolean {
            tunnel?.close()
            tunnel = null
            VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED)
            return true
        }
    }
}
