/*
 * Pairs a stored server's key with its decoded config.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto

data class ServersCache(val guid: String, val config: ServerConfig)
