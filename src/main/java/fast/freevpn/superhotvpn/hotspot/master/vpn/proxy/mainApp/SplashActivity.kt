/*
 * Rereads config.json on every launch, then starts HomeActivity with the saved connected flag in
 * the "connected" extra and closes itself.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.AppConfig

/** The launcher: loads the config and opens the home screen. */
class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appConfig = AppConfig.getInstance(this)
        // getInstance may return an instance that parsed the file earlier, so reload refreshes it.
        appConfig.reload()
        startActivity(Intent(this, HomeActivity::class.java).putExtra("connected", appConfig.isConnected()))
        finish()
    }
}
