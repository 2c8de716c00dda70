// Stand-in for the OpenVPN engine: a VPN profile (remote host and port).
package de.blinkt.openvpn

import java.util.UUID

class VpnProfile(val host: String, val port: Int) {
    var g0 = false
    var mName: String? = null
    private val uuid = UUID.randomUUID()

    fun getUUID(): UUID = uuid
}
