package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import androidx.lifecycle.u_2

/**
 * Each call builds a new, separate instance.
 */
object StringLiveDataFactory : Function0<u_2<String>> {
    override fun invoke(): u_2<String> = u_2()
}
