/*
 * Checks ResultActivity under Robolectric with a local HTTP listener. The screen must fill in the
 * address the listener reports, the latency, the location and a native ad. It must ignore back
 * until a delay has passed, then finish only after an interstitial was shown and dismissed.
 * share() checks which intent the share button starts after a like or a dislike, and each call
 * builds its own activity.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy

import ads.AdManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.idleFor
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.Host.waitFor
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.ResultActivity
import localserver.LocalServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultTest {
    @After
    fun stopServers() = LocalServers.stop()

    @Test
    fun showsIpLatencyLocationAndWaitsBeforeBack() {
        LocalServers.start(18080)
        val result = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        // The listener answers a GET with the caller's own address, so a local connection shows
        // 127.0.0.1.
        waitFor { result.findViewById<TextView>(R.id.ip).text == "127.0.0.1" }
        assertEquals("45", result.findViewById<TextView>(R.id.latency).text)
        assertEquals("Germany", result.findViewById<TextView>(R.id.location).text)
        assertTrue("Test ad: native-0" in Host.texts(result.findViewById(R.id.bannerContainer)))

        result.onBackPressed()
        // Too early: the back press must leave the screen open.
        assertFalse(result.isFinishing)
        idleFor(5)
        val ads = AdManager.getInstance(result)
        ads.loadInterstitial(0)
        idleFor(1)
        // With an interstitial ready, back shows it instead. Its dismissal is posted to the main
        // loop, so finishing waits one more idle, and the used ad is cleared.
        result.onBackPressed()
        assertFalse(result.isFinishing)
        idleFor(1)
        assertTrue(result.isFinishing)
        assertNull(ads.interstitial())
    }

    /** Picks like or dislike, then shares: the intent that the share button starts. */
    private fun share(pick: Int): Intent {
        val result = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        result.findViewById<View>(pick).performClick()
        idleFor(1)
        result.findViewById<View>(R.id.shareBtn).performClick()
        return shadowOf(result).nextStartedActivity
    }

    @Test
    fun likeSharesTheStorePageAndDislikeTheMail() {
        assertEquals("https://play.google.com/store/apps/details?id=fast.freevpn.superhotvpn.hotspot.master.vpn.proxy", share(R.id.likeBtn).dataString)
        val mail = share(R.id.dislikeBtn)
        // The dislike mail comes wrapped in a chooser, so the mailto intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertTrue(mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString!!.startsWith("mailto:?subject=REVIEW"))
    }
}
