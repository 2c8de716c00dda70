/*
 * One stored server, written as Gson JSON by MmkvManager; create is the factory that
 * AngConfigManager calls.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto

class ServerConfig(val configType: EConfigType = EConfigType.VMESS) {
    var remarks: String = ""
    var subscriptionId: String = ""
    /** The outbound read from a share link. */
    var outboundBean: V2rayConfig.OutboundBean? = null
    var fullConfig: V2rayConfig? = null

    companion object {
        fun create(type: EConfigType) = ServerConfig(type)
    }
}
