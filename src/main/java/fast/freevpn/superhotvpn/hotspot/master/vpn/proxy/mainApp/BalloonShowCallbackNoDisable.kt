package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import core.AppConfig

/**
 * Same steps as BalloonShowCallback, except that msgSent is left untouched.
 */
class BalloonShowCallbackNoDisable(private val activity: HomeActivity) : AppConfig.ReadyListener {
    override fun onReady() {
        activity.runOnUiThread {
            showTooltip(activity)
        }
    }

    private fun showTooltip(activity: HomeActivity) {
        activity.refreshCountryInfo()
        activity.balloon?.y0(activity.serversCard!!)
        activity.balloon?.L(2000L)
        activity.startConnection()
    }
}
