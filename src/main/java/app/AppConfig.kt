/*
 * Holds the app's settings, parsed by Gson from the bundled config.json, and the user's server
 * choice stored in SharedPreferences. The selection is an index into the flattened list of every
 * category's servers, so currentServer, serverInfo and connectMode all derive from selectedIndex.
 * The constructor runs reload, so every accessor sees a parsed config. The IP lookup runs on its
 * own thread and calls its listener on that thread, not on the main thread.
 */
package app

import android.content.Context
import com.google.gson.Gson
import java.net.URL

/**
 * The app's settings, read from assets/config.json; the selected server and the connected flag
 * are kept in the "app" preferences, so they survive a restart.
 */
class AppConfig private constructor(private val context: Context) {

    interface ReadyListener {
        fun onReady()
    }

    interface IpListener {
        fun onIp(s: String)
    }

    /**
     * Alarm reads mode to choose the tunnel to stop: 2 goes through OpenVPNService, and any other
     * value goes through the V2Ray stop message.
     */
    class Server(val label: String, val img: String, val ping: Int, val mode: Int, val config: String)
    class Category(val name: String, val servers: List<Server>)
    class ParsedServers(val categories: List<Category>)
    class PersonalAd(
        val switch: Boolean, val url: String, val lastVersion: Int,
        val title: String, val titleFa: String, val desc: String, val descFa: String,
        val image: String, val button: String, val buttonFa: String,
    )
    class VersionConfig(val shareText: String, val personalAd: PersonalAd?)
    class AdConfig(val dcAfter: Int, val nativeUnits: List<String>, val interstitialUnits: List<String>)
    private class Config(
        val startupMode: Int, val showRate: Boolean, val ipUrl: String,
        val versionConfig: VersionConfig, val adConfig: AdConfig, val servers: ParsedServers,
    )

    private val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    private lateinit var config: Config

    init {
        reload()
    }

    fun reload() {
        // use closes the reader even when parsing throws; a parse failure propagates out of the
        // constructor or out of this call.
        config = context.assets.open("config.json").reader().use { Gson().fromJson(it, Config::class.java) }
    }

    fun startupMode() = config.startupMode

    fun shouldShowRate() = config.showRate

    fun parsedServers() = config.servers

    fun versionConfig() = config.versionConfig

    fun adConfig() = config.adConfig

    /**
     * Flattened in category order, which fixes the indexes that select stores; for example,
     * categories of 2 and 3 servers give indexes 0 to 4.
     */
    fun allServers() = config.servers.categories.flatMap { it.servers }

    /** The index of the selected server among all categories' servers, in order. */
    fun selectedIndex() = prefs.getInt("selected", 0).takeIf { it < allServers().size } ?: 0

    /**
     * No range check here; an index at or past the end is stored and later read back as 0 by
     * selectedIndex.
     */
    fun select(index: Int) = prefs.edit().putInt("selected", index).apply()

    fun currentServer(): Server? = allServers().getOrNull(selectedIndex())

    /** The selected server's label with [label] true, else its config text. */
    fun serverInfo(label: Boolean = false) = if (label) currentServer()?.label else currentServer()?.config

    fun connectMode() = currentServer()?.mode

    fun setConnected(connected: Boolean) = prefs.edit().putBoolean("connected", connected).apply()

    fun isConnected() = prefs.getBoolean("connected", false)

    /** Selects the next server (after the last, the first), then tells [listener]. */
    fun retryConnection(listener: ReadyListener) {
        // Wraps with modulo, so with 4 servers and index 3 selected, (3 + 1) % 4 selects 0; the
        // listener then runs at once on the calling thread.
        select((selectedIndex() + 1) % allServers().size)
        listener.onReady()
    }

    /** Fetches the IP look-up address on a background thread and hands its text to [listener]. */
    fun setIpListener(listener: IpListener) {
        Thread {
            try {
                // Any failure, such as no network or a malformed address, is swallowed and the
                // listener is not called.
                listener.onIp(URL(config.ipUrl).readText().trim())
            } catch (_: Exception) {
            }
        }.start()
    }

    companion object {
        private var instance: AppConfig? = null

        /**
         * Synchronized so two threads cannot each build an instance; a different application
         * context replaces the singleton.
         */
        @Synchronized
        fun getInstance(context: Context) = instance?.takeIf { it.context == context.applicationContext }
            ?: AppConfig(context.applicationContext).also { instance = it }
    }
}
