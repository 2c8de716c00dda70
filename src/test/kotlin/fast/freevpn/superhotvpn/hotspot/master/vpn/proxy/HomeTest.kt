/*
 * Drives HomeActivity end to end under Robolectric through Host's helpers. The tests cover the
 * ads, sharing and personal-ad links shown at start, the first-run language dialog and tour, and
 * the drawer menu. They also cover the back dialog while a tunnel is up, and choosing a server and
 * then connecting. Tests that connect start a LocalServers port first, and @After stops it.
 * Host.startRequestedService plays Android's part in creating the service the app asked for.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import com.google.android.material.navigation.NavigationView
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.click
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.idleFor
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.nextActivity
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.startHome
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.tap
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.texts
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.waitFor
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.HomeActivity
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.ServersActivity
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.SplashActivity
import localserver.LocalServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @After
    fun stopServers() = LocalServers.stop()

    /**
     * Collects every visible text in the activity window, depth first.
     */
    private fun screen(home: HomeActivity) = texts(home.window.decorView)

    /**
     * Fires a drawer item directly and returns the activity it started, or null when it started
     * none.
     */
    private fun menu(home: HomeActivity, item: Int): Intent? {
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun startShowsServerAdsAndIdleButton() {
        val home = startHome()
        // The native ad loads asynchronously, so the frame is polled until the test ad for the
        // first native unit appears.
        waitFor { "Test ad: native-0" in texts(home.findViewById(R.id.bigNativeFrame)) }
        assertTrue(screen(home).containsAll(listOf("Germany", "Start", "Our new app", "Try it for free")))
        home.findViewById<View>(R.id.personal_ad).performClick()
        // The personal ad opens its configured URL in a VIEW intent.
        assertEquals("https://example.com/", shadowOf(home).nextStartedActivity.dataString)
        home.findViewById<View>(R.id.shareBtn).performClick()
        // Sharing goes through a chooser; the actual share intent is the chooser's EXTRA_INTENT.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Try Hot VPN"))
    }

    @Test
    fun startupAsksLanguageOnceThenShowsTheTour() {
        val home = startHome()
        // The first start shows the language dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("Choose your language" in texts(dialog.window!!.decorView))
        click(dialog, "Close")
        // One second of looper time lets the tour appear after the dialog closes.
        idleFor(1)
        // Each tour step must be visible before nextTarget advances it; after the third step the
        // tour is gone.
        for (step in listOf("Tap here to connect", "Choose a server here", "More options are in the menu")) {
            assertTrue(step in screen(home))
            home.findViewById<Button>(R.id.nextTarget).performClick()
        }
        assertFalse("More options are in the menu" in screen(home))
        startHome()
        // The same dialog object is still the latest one, which shows that the second start opened
        // no new dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun drawerMenu() {
        val home = startHome()
        // Privacy and the channel open links directly, while support and share go through a
        // chooser.
        assertEquals(Intent.ACTION_VIEW, menu(home, R.id.privacy)!!.action)
        assertEquals(Intent.ACTION_VIEW, menu(home, R.id.telegram_channel)!!.action)
        assertEquals(Intent.ACTION_CHOOSER, menu(home, R.id.support)!!.action)
        assertEquals(Intent.ACTION_CHOOSER, menu(home, R.id.share)!!.action)
        menu(home, R.id.rate)
        // The idle lets the fragment transaction run before the fragment list is checked.
        idleFor(1)
        assertTrue(home.supportFragmentManager.fragments.any { it is dialogs.RateDialogFragment })
        menu(home, R.id.help)
        assertTrue("Tap here to connect" in screen(home))
        menu(home, R.id.language)
        // Picking Persian stores "fa" and restarts from SplashActivity, so the new locale applies.
        click(ShadowDialog.getLatestDialog(), "فارسی")
        assertEquals(SplashActivity::class.java.name, nextActivity(home).component!!.className)
        assertEquals("fa", home.getLanguage(home))
    }

    @Test
    fun backWhileConnectingAsksToWaitOrExit() {
        LocalServers.start(10811)
        val home = startHome()
        // tap sends a real down-and-up touch pair, so touch listeners fire as well as click
        // handlers.
        tap(home.connectBtnLayout!!)
        // Android would create the requested service; the test does it here.
        Host.startRequestedService()
        waitFor { home.connectionState == HomeActivity.ConnectionState.Connected }
        home.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        // While connected, back offers Wait more and Exit app, and Wait more only closes the
        // dialog.
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Wait more", "Exit app")))
        click(dialog, "Wait more")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun pickedServerIsShownAndConnected() {
        LocalServers.start(10812)
        val home = startHome()
        tap(home.serversCard!!)
        val request = nextActivity(home)
        // The servers screen is built from the exact intent that home sent, so its result can be
        // routed back.
        val servers = Robolectric.buildActivity(ServersActivity::class.java, request).setup().get()
        (servers.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView).performItemClick(null, 2, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(servers).resultCode)
        // Robolectric does not deliver activity results by itself, so the result is handed to home
        // directly.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue("Netherlands" in texts(home.serversCard!!))
        tap(home.connectBtnLayout!!)
        Host.startRequestedService()
        // Connecting is expected to schedule an alarm, so the test waits until the AlarmManager
        // shadow holds one.
        waitFor { shadowOf(home.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty() }
    }
}
