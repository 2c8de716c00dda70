/*
 * Stores servers in a key-value store: each config as Gson JSON under its own key, a JSON array of
 * all keys under ANG_CONFIGS, and the selected key under SELECTED_SERVER. Writers keep the three
 * in step. Encoding adds the key to the list and selects it when nothing is selected. Removal
 * drops the key from the list, from the selection and from both storages.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util

import com.google.gson.Gson
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.MainKvStoreFactory
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.ServerRawKvFactory
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.ServerConfig
import java.util.UUID

object MmkvManager {
    private const val KEY_CONFIGS = "ANG_CONFIGS"
    const val KEY_SELECTED = "SELECTED_SERVER"
    private val mainStorage by lazy(MainKvStoreFactory)
    private val serverRawStorage by lazy(ServerRawKvFactory)

    fun decodeServerList(): MutableList<String> =
        mainStorage.decodeString(KEY_CONFIGS)?.let { Gson().fromJson(it, Array<String>::class.java).toMutableList() }
            ?: mutableListOf()

    /** Stores [config] under [guid] (a new key when empty) and returns the key. */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        // A random UUID with its dashes removed, which leaves 32 hex characters.
        val key = guid.ifEmpty { UUID.randomUUID().toString().replace("-", "") }
        mainStorage.encode(key, Gson().toJson(config))
        val list = decodeServerList()
        // Re-encoding an existing key leaves the list unchanged, so a key appears in it at most
        // once.
        if (key !in list) {
            list.add(key)
            mainStorage.encode(KEY_CONFIGS, Gson().toJson(list))
        }
        // The first server stored, or the first stored after the selection was cleared, becomes
        // the selected one.
        if (mainStorage.decodeString(KEY_SELECTED).isNullOrEmpty()) mainStorage.encode(KEY_SELECTED, key)
        return key
    }

    fun decodeServerConfig(guid: String): ServerConfig? =
        mainStorage.decodeString(guid)?.let { Gson().fromJson(it, ServerConfig::class.java) }

    fun removeServerViaSubid(subid: String) =
        decodeServerList().forEach { if (decodeServerConfig(it)?.subscriptionId == subid) removeServer(it) }

    fun removeAllServer() {
        decodeServerList().forEach(::removeServer)
        mainStorage.removeValueForKey(KEY_SELECTED)
    }

    private fun removeServer(guid: String) {
        if (mainStorage.decodeString(KEY_SELECTED) == guid) mainStorage.removeValueForKey(KEY_SELECTED)
        // Subtracting the guid drops it from the list; a guid that is not in the list leaves it
        // unchanged.
        mainStorage.encode(KEY_CONFIGS, Gson().toJson(decodeServerList() - guid))
        mainStorage.removeValueForKey(guid)
        // Raw configs of CUSTOM servers live in a second store, which is cleared here as well.
        serverRawStorage.removeValueForKey(guid)
    }
}
