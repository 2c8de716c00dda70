/*
 * Spotlight target listener for the location step: when the target starts, it writes the
 * tour_location string into the custom_text view inside the given view; ending does nothing.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import android.view.View
import android.widget.TextView

import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.R

import com.takusemba.spotlight.OnTargetListener

class TourLocationStep(
    private val view: View,
    private val activity: HomeActivity
) : OnTargetListener {
    override fun onStarted() {
        view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_location)
    }

    override fun onEnded() {}
}
