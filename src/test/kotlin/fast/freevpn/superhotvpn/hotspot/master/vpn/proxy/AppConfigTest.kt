/*
 * Robolectric tests of AppConfig against the bundled config.json. They cover server rotation, the
 * selection that survives in preferences, and the IP lookup against a local server.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy

import app.AppConfig
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.app
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.waitFor
import localserver.LocalServers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun retryMovesToTheNextServerAndWraps() {
        val config = AppConfig.getInstance(app)
        val labels = mutableListOf<String?>()
        repeat(4) {
            config.retryConnection(object : AppConfig.ReadyListener {
                override fun onReady() {
                    labels.add(config.serverInfo(true))
                }
            })
        }
        // From the default selection 0, the retries select 1, 2 and 3 and then wrap to 0, so the
        // config is expected to hold four servers with Germany at index 0.
        assertEquals(listOf("Netherlands", "France", "United States", "Germany"), labels)
    }

    @Test
    fun selectionSurvivesANewInstance() {
        AppConfig.getInstance(app).select(3)
        // Clearing the private singleton by reflection forces a new AppConfig, so both values must
        // come from the preferences rather than from memory.
        val field = AppConfig::class.java.getDeclaredField("instance").apply { isAccessible = true }
        field.set(null, null)
        // Index 3 is United States, whose mode is 2.
        assertEquals(2, AppConfig.getInstance(app).connectMode())
        assertEquals("United States", AppConfig.getInstance(app).currentServer()!!.label)
    }

    @Test
    fun ipListenerGetsThisMachinesAddress() {
        // The IP lookup address is expected to reach this local server, which should answer with
        // the loopback address.
        LocalServers.start(18080)
        var ip = ""
        AppConfig.getInstance(app).setIpListener(object : AppConfig.IpListener {
            override fun onIp(s: String) {
                ip = s
            }
        })
        // waitFor pumps the main looper and fails after ten seconds if the background thread never
        // reports.
        waitFor { ip == "127.0.0.1" }
        LocalServers.stop()
    }
}
