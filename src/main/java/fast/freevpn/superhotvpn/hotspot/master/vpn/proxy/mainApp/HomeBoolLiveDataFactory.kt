package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import androidx.lifecycle.u_2

/**
 * Each call builds a new, separate instance, so holders of one never see values posted to another.
 */
object HomeBoolLiveDataFactory : Function0<u_2<Boolean>> {
    override fun invoke(): u_2<Boolean> = u_2()
}
