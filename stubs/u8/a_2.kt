// Stand-in for the OpenVPN engine: a VPN profile (remote host and port).
package u8

import java.util.UUID

class a_2(val host: String, val port: Int) {
    var g0 = false
    var i: String? = null
    private val uuid = UUID.randomUUID()

    fun t(): UUID = uuid
}
