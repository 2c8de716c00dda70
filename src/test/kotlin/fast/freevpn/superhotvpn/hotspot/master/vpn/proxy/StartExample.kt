/*
 * Boots the app as a launcher tap would, instead of asserting anything. All local listeners start,
 * then the activity named by the package's launch intent is built, then the activity that one
 * started. After two seconds of main-looper time, the window's visible texts are printed and the
 * window is drawn to a PNG. Robolectric never follows startActivity, so each hop is read from
 * nextStartedActivity and built by hand.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import localserver.LocalServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would (not a test: run it with the README's start command): the local
 * servers, the launcher activity, then the home screen it opens; prints its texts, saves a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        LocalServers.start(10811, 10812, 11941, 11942, 18080)
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<android.app.Activity>, launcher).setup().get()
        val next: Intent = shadowOf(splash).nextStartedActivity
        val home = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        val root = home.window.decorView
        // Walks the views depth first; a view that is not VISIBLE hides its whole subtree, and
        // blank texts are dropped.
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println("TEXT: $it") }
        // createBitmap throws on a zero width or height, so an unmeasured window still gives a 1x1
        // bitmap.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // outputStream does not create folders, so target must already exist under the working
        // directory.
        File("target/home.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SHOT target/home.png " + root.width + "x" + root.height)
        LocalServers.stop()
    }
}
