package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util

import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.EConfigType
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.ServerConfig
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.V2rayConfig
import org.json.JSONObject

object AngConfigManager {
    /** Imports the vmess:// links in [servers], one a line; returns how many were imported. */
    fun importBatchConfig(servers: String?, subid: String, append: Boolean): Int {
        if (servers.isNullOrEmpty()) return 0
        // When replacing rather than appending, every stored server of this subscription is
        // dropped first.
        if (!append) MmkvManager.removeServerViaSubid(subid)
        // Lines that fail, blank ones included, are not counted; for example, three links with one
        // bad line return 2.
        return servers.lines().count { importVmess(it.trim(), subid) }
    }

    private fun importVmess(link: String, subid: String): Boolean = try {
        require(link.startsWith("vmess://"))
        val j = JSONObject(Utils.decode(link.substring(8)))
        // id, add and port are required and throw when absent, failing the line; aid, scy and ps
        // are optional.
        val user = V2rayConfig.UsersBean(j.getString("id"), j.optInt("aid"), j.optString("scy").ifEmpty { "auto" })
        val vnext = V2rayConfig.VnextBean(j.getString("add"), j.getInt("port"), listOf(user))
        val config = ServerConfig.create(EConfigType.VMESS)
        config.remarks = j.optString("ps")
        config.subscriptionId = subid
        config.outboundBean = V2rayConfig.OutboundBean("vmess", V2rayConfig.OutSettingsBean(vnext = listOf(vnext)))
        // The empty guid makes encodeServerConfig generate a new key, so every import is stored as
        // a new entry.
        MmkvManager.encodeServerConfig("", config)
        true
    } catch (e: Exception) {
        false
    }
}
