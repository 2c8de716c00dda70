/*
 * Drives the OpenVPN connect path under Robolectric against local TCP listeners. A tap on the
 * connect button only records an intent, so the engine's launch activity is built from that intent
 * by hand. That activity connects on its own thread, and each test then waits on connectionState,
 * the button text and the next started activity. The listeners and the tunnel are static state, so
 * stop() runs after every test; without it, a later start on the same port would fail to bind.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy

import android.app.AlarmManager
import app.AppConfig
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.app
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.idleFor
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.nextActivity
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.tap
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.waitFor
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.HomeActivity
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.ResultActivity
import localserver.LocalServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OpenVpnTest {
    @After
    fun stop() {
        LocalServers.stop()
        OpenVPNService.stop()
    }

    /** Opens the France server (mode 2) and taps connect; the engine's activity runs as Android would. */
    private fun tapConnect(): HomeActivity {
        AppConfig.getInstance(app).select(2)
        val home = Host.startHome()
        tap(home.connectBtnLayout!!)
        // Robolectric does not launch started activities, so the LaunchVPN intent that the tap
        // requested is set up here; it connects on a background thread and finishes at once.
        Robolectric.buildActivity(LaunchVPN::class.java, nextActivity(home)).setup()
        return home
    }

    /** Connects the France server, whose remote accepts, and waits for the result screen. */
    private fun connect(): HomeActivity {
        LocalServers.start(11941)
        val home = tapConnect()
        waitFor { home.connectionState == HomeActivity.ConnectionState.Connected }
        idleFor(6)
        assertEquals("Stop", home.btnText!!.text)
        assertEquals(ResultActivity::class.java.name, nextActivity(home).component!!.className)
        return home
    }

    @Test
    fun connectsShowsResultAndDisconnects() {
        val home = connect()
        tap(home.connectBtnLayout!!)
        Host.click(ShadowDialog.getLatestDialog(), "Disconnect")
        idleFor(8)
        assertEquals("Start", home.btnText!!.text)
    }

    @Test
    fun alarmDisconnects() {
        val home = connect()
        shadowOf(app).clearStartedServices()
        // Robolectric never fires alarms by itself, so the next scheduled alarm's PendingIntent is
        // sent by hand.
        shadowOf(home.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        Host.startRequestedService()
        assertEquals("Start", home.btnText!!.text)
    }

    @Test
    fun refusedRemoteMovesToNextServerWhenTimerEnds() {
        LocalServers.start(11942)
        val home = tapConnect()
        idleFor(7)
        // The remote is refused, so after seven seconds the selection must have moved from index 2
        // to 3.
        assertEquals(3, AppConfig.getInstance(app).selectedIndex())
        assertTrue(home.balloon!!.isShowing)
        assertTrue("United States" in Host.texts(home.serversCard!!))
        // Moving on asks for a new launch, which again has to be built by hand before the
        // connection can complete.
        Robolectric.buildActivity(LaunchVPN::class.java, nextActivity(home)).setup()
        waitFor { home.connectionState == HomeActivity.ConnectionState.Connected }
    }
}
