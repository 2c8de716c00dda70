package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import androidx.lifecycle.u_2

/**
 * Each call builds a new, separate instance.
 */
object IntLiveDataFactory : Function0<u_2<Int>> {
    override fun invoke(): u_2<Int> = u_2()
}
