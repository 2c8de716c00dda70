/*
 * Counts down five seconds in 50 ms ticks for ResultActivity, showing whole seconds left and a
 * shrinking progress ring; on finish it turns the back card blue, sets countdownDone and hides
 * both indicators.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.android.material.progressindicator.CircularProgressIndicator

import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.R

class ResultCountdownTimer(
    private val view: CardView,
    private val activity: ResultActivity,
    private val textView: TextView,
    private val indicator: CircularProgressIndicator) : CountDownTimer(5000L, 50L) {
    override fun onFinish() {
        view.setCardBackgroundColor(activity.resources.getColor(R.color.blue_btn))
        activity.countdownDone = true

        textView.visibility = View.GONE
        indicator.visibility = View.INVISIBLE
    }

    override fun onTick(millisUntilFinished: Long) {
        // Integer division floors, so 4950 ms shows 4 and the last second shows 0.
        textView.text = (millisUntilFinished / 1000).toInt().toString()
        // Percent of time remaining: 2500 ms gives 100 * 2500 / 5000 = 50.
        indicator.progress = (100 * millisUntilFinished / 5000).toInt()
    }

}
