/*
 * Tests the home screen's V2Ray connect path under Robolectric against local listeners. connect()
 * taps the button, runs the requested service and waits for an alarm to be scheduled. It then
 * expects an interstitial to have been loaded and used, ResultActivity to be opened and the button
 * to read Stop. Each test assigns home first, since connect() and alarms both read it. The import
 * test uses no listener: it feeds links and a custom config to the home screen and reads them back
 * through MmkvManager.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy

import ads.AdManager
import android.app.AlarmManager
import android.content.Context
import android.util.Base64
import app.AppConfig
import com.tencent.mmkv.MMKV
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.app
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.idleFor
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.startHome
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.startRequestedService
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.tap
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.waitFor
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.HomeActivity
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.ResultActivity
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.EConfigType
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.MmkvManager
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.Utils
import localserver.LocalServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class V2RayTest {
    private lateinit var home: HomeActivity
    /**
     * This is a getter, so it always shadows the current home's AlarmManager; reading it before
     * home is set throws UninitializedPropertyAccessException.
     */
    private val alarms get() = shadowOf(home.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @After
    fun stopServers() = LocalServers.stop()

    /** Connects the selected server and waits for the result screen. */
    private fun connect() {
        tap(home.connectBtnLayout!!)
        // Robolectric only records startService calls, so the service that the tap asked for is
        // run explicitly.
        startRequestedService()
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        assertNotNull(AdManager.getInstance(home).interstitial())
        idleFor(6)
        assertEquals("Stop", home.btnText!!.text)
        assertEquals(ResultActivity::class.java.name, Host.nextActivity(home).component!!.className)
        assertNull(AdManager.getInstance(home).interstitial())
    }

    @Test
    fun connectsShowsResultAndDisconnects() {
        LocalServers.start(10811)
        home = startHome()
        assertEquals("Start", home.btnText!!.text)
        connect()
        val alarm = alarms.nextScheduledAlarm!!
        // The alarm must fall 59 to 60 minutes ahead, between 3,540,000 and 3,600,000 ms; the
        // minute of slack covers the time spent since it was set.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)

        tap(home.connectBtnLayout!!)
        Host.click(ShadowDialog.getLatestDialog(), "Disconnect")
        idleFor(8)
        waitFor { home.btnText!!.text == "Start" }
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun alarmDisconnects() {
        LocalServers.start(10811)
        home = startHome()
        connect()
        // Sending the alarm's PendingIntent by hand acts as the timer running out.
        alarms.nextScheduledAlarm!!.operation!!.send()
        waitFor { home.btnText!!.text == "Start" }
    }

    @Test
    fun failedServerMovesToNextAndConnects() {
        LocalServers.start(10812)
        home = startHome()
        tap(home.connectBtnLayout!!)
        startRequestedService()
        // The first server fails against these listeners, so the selection must move to index 1
        // with the balloon shown.
        waitFor { AppConfig.getInstance(app).selectedIndex() == 1 }
        assertTrue(home.balloon!!.isShowing)
        assertTrue("Netherlands" in Host.texts(home.serversCard!!))
        // Moving on requests another service start, which is again run explicitly; a scheduled
        // alarm marks the finished connect.
        startRequestedService()
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun importsLinksAndCustomConfigs() {
        home = startHome()
        val link = "vmess://" + Base64.encodeToString("""{"ps":"A","add":"10.0.0.1","port":"443","id":"x"}""".toByteArray(), Base64.NO_WRAP)
        MmkvManager.removeAllServer()
        // The batch is URL-safe, unpadded Base64 of three lines. The middle line is no link and is
        // skipped, leaving two servers.
        home.importBatch(Base64.encodeToString("$link\nnot a link\n$link".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        assertEquals(2, MmkvManager.decodeServerList().size)
        // A plain link is accepted too, and a link already imported is added again rather than
        // merged.
        home.importBatch(link)
        assertEquals(3, MmkvManager.decodeServerList().size)
        assertEquals("10.0.0.1", MmkvManager.decodeServerConfig(MmkvManager.decodeServerList()[0])!!.outboundBean!!.settings!!.vnext!![0].address)

        val json = """{"outbounds":[{"protocol":"vmess","settings":{"vnext":[{"address":"h","port":1,"users":[]}]}}]}"""
        home.importCustomServer("file://" + Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP) + "#Mine")
        val key = MmkvManager.decodeServerList().last()
        val custom = MmkvManager.decodeServerConfig(key)!!
        assertEquals(EConfigType.CUSTOM, custom.configType)
        assertEquals("Mine", custom.remarks)
        assertEquals(json, MMKV.mmkvWithID("SERVER_RAW").decodeString(key))
        // Text that is not Base64 decodes to an empty string instead of throwing.
        assertEquals("", Utils.decode("not base64!"))
    }
}
