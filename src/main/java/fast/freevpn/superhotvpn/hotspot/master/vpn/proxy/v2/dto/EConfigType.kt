/*
 * Kinds of stored server: VMESS entries run their outbound bean, and CUSTOM entries run a raw full
 * config kept in separate storage.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto

enum class EConfigType { VMESS, CUSTOM }
