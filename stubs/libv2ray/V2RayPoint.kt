// Stand-in for the V2Ray core (libv2ray): runs on a V2Ray JSON config and measures delay by a TCP connect.
package libv2ray

import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket

class V2RayPoint {
    @Volatile
    var isRunning = false
        private set

    @Volatile
    private var server: Pair<String, Int>? = null

    /** Starts on [config]; false when it has no outbound server (outbounds[0] vnext or servers). */
    fun runLoop(config: String): Boolean {
        // Reads only the first outbound's first server and proxies nothing; the real core runs the
        // whole config.
        server = try {
            val s = JSONObject(config).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
            val host = (s.optJSONArray("vnext") ?: s.getJSONArray("servers")).getJSONObject(0)
            host.getString("address") to host.getInt("port")
        } catch (e: Exception) {
            null
        }
        isRunning = server != null
        return isRunning
    }

    fun stopLoop() {
        isRunning = false
        server = null
    }

    /** Milliseconds (at least 1) to open a TCP connection to the server; 0 when it fails. */
    fun measureDelay(): Long = try {
        val (host, port) = server!!
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
        maxOf(1L, (System.nanoTime() - start) / 1_000_000)
    } catch (e: Exception) {
        0L
    }
}
