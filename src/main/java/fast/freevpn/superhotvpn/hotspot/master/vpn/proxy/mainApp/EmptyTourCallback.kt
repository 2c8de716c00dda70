/*
 * Spotlight tour listener that ignores both the start and end events.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import com.takusemba.spotlight.OnSpotlightListener

class EmptyTourCallback : OnSpotlightListener {
    override fun onStarted() {}
    override fun onEnded() {}
}
