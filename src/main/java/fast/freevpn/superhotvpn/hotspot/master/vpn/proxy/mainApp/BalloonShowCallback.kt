/*
 * When the config reports ready, posts to the UI thread to refresh the server view, show a balloon
 * above the servers card for two seconds, prepare the connection and reset msgSent.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import app.AppConfig

class BalloonShowCallback(private val activity: HomeActivity) : AppConfig.ReadyListener {
    override fun onReady() {
        activity.runOnUiThread {
            showTooltip(activity)
        }
    }

    private fun showTooltip(activity: HomeActivity) {
        activity.updateServerView()
        // serversCard!! throws if the card is null, while a null balloon just skips both balloon
        // calls.
        activity.balloon?.showAlignTop(activity.serversCard!!)
        activity.balloon?.dismissWithDelay(2000L)
        activity.prepareConnection()
        activity.msgSent = false
    }
}
