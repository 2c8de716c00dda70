/*
 * Test helpers that do Android's work around the app under Robolectric. They start the
 * splash-then-home chain with a bound OpenVPN service, create services the app asked for, advance
 * the paused main looper, and find or click views by their text. The main looper runs only when
 * these helpers idle it, so every helper that expects UI effects idles after acting.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.blinkt.openvpn.core.OpenVPNService
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.HomeActivity
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.SplashActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** Does the host's part for the tests: what Android would do around the app. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Runs the main looper, with real time for the app's own threads, until [done]. */
    fun waitFor(done: () -> Boolean) {
        // A ten-second wall-clock budget; the assert fails the test when it runs out.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            // The sleep gives background threads real time, and the idle then runs whatever they
            // posted.
            Thread.sleep(20)
            looper.idle()
        }
    }

    fun idleFor(seconds: Long) = looper.idleFor(Duration.ofSeconds(seconds))

    /** The launcher activity, then the home screen it opens. */
    fun startHome(): HomeActivity {
        ShadowVpnService.setPrepareResult(null) // the VPN permission is granted
        // A real OpenVPNService is created and its binder registered, so the app's bindService to
        // it connects.
        val service = Robolectric.buildService(OpenVPNService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), service.onBind(null))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // HomeActivity is built from the intent that the splash started, which carries the
        // connected extra.
        return Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    /** Creates the service that the app asked to start last, as Android would. */
    fun startRequestedService(): Service {
        // Waits for at least one request, then drains the queue so that only the last intent is
        // used.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        var intent: Intent? = null
        while (shadowOf(app).peekNextStartedService() != null) intent = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Service>
        // create and then startCommand run onCreate and onStartCommand in the order Android would.
        return Robolectric.buildService(type, intent).create().startCommand(0, 0).get()
    }

    /** The next activity [from] started, waited for. */
    fun nextActivity(from: Activity): Intent {
        var intent: Intent? = null
        // Each poll consumes one started activity, so this returns the oldest one not yet taken.
        waitFor { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent!!
    }

    fun tap(view: View) {
        // A down and an up at the view's origin make a full tap, and the idle runs whatever the
        // tap posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        looper.idle()
    }

    fun texts(v: View): List<String> = when {
        // Views that are not visible contribute nothing, and neither do their children.
        v.visibility != View.VISIBLE -> emptyList()
        // Buttons are TextViews, so their labels are included.
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks the view of [dialog] that shows [text]. */
    fun click(dialog: Dialog, text: String) {
        // Searches depth first and takes the first matching TextView; a text that is not found
        // fails on the !! below.
        fun find(v: View): View? = if (v is TextView && v.text == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.performClick()
        looper.idle()
    }
}
