package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import r8.a_2

/**
 * Both callbacks are no-ops, for when no reaction is wanted.
 */
class EmptyTourCallback : a_2 {
    override fun a() {}
    override fun b() {}
}
