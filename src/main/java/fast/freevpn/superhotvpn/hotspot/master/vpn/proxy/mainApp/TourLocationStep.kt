package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import android.view.View
import android.widget.TextView

import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.R

import r8.b_2

/**
 * Only the string resource differs between this and the other tour step classes.
 */
class TourLocationStep(
    private val view: View,
    private val activity: HomeActivity
) : b_2 {
    override fun a() {
        view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_location)
    }

    override fun b() {}
}
