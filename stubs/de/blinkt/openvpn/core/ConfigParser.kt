// Stand-in for the OpenVPN engine: config parser (first `remote <host> [port]` wins).
package de.blinkt.openvpn.core

import java.io.Reader
import de.blinkt.openvpn.VpnProfile

class ConfigParser {
    private var host: String? = null
    private var port = 1194

    fun parseConfig(reader: Reader) = reader.forEachLine {
        val w = it.trim().split(Regex("\\s+"))
        // Later remotes are dropped; the real parser keeps every one.
        if (host == null && w[0] == "remote" && w.size > 1) {
            host = w[1]
            port = w.getOrNull(2)?.toIntOrNull() ?: 1194
        }
    }

    fun convertProfile() = VpnProfile(checkNotNull(host) { "no remote in config" }, port)
}
