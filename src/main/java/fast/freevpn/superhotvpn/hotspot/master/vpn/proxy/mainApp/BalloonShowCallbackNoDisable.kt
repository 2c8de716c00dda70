/*
 * Same ready-time sequence as BalloonShowCallback but without the msgSent reset: refresh the
 * server view, show the balloon above the servers card for two seconds, then prepare the
 * connection.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import app.AppConfig

class BalloonShowCallbackNoDisable(private val activity: HomeActivity) : AppConfig.ReadyListener {
    override fun onReady() {
        activity.runOnUiThread {
            showTooltip(activity)
        }
    }

    private fun showTooltip(activity: HomeActivity) {
        activity.updateServerView()
        activity.balloon?.showAlignTop(activity.serversCard!!)
        activity.balloon?.dismissWithDelay(2000L)
        activity.prepareConnection()
    }
}
