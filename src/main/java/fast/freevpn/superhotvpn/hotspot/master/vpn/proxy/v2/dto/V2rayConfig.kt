/*
 * Every field has a default, so Gson can build objects when keys are absent and the service can
 * serialize a config that holds just one outbound.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto

/** Gson model of a V2Ray JSON config, reduced to the outbound fields the app reads. */
data class V2rayConfig(val outbounds: List<OutboundBean> = emptyList()) {
    data class OutboundBean(val protocol: String = "", val settings: OutSettingsBean? = null)

    data class OutSettingsBean(val vnext: List<VnextBean>? = null, val servers: List<ServersBean>? = null)

    data class VnextBean(val address: String = "", val port: Int = 0, val users: List<UsersBean> = emptyList())

    /**
     * security defaults to "auto", the same value importVmess uses when a link has no scy.
     */
    data class UsersBean(val id: String = "", val alterId: Int = 0, val security: String = "auto")

    data class ServersBean(val address: String = "", val port: Int = 0)
}
