// Stand-in for MMKV (its native core cannot load on the host JVM): each store keeps its values in the process.
package com.tencent.mmkv

import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor() {
    private val values = ConcurrentHashMap<String, String>()

    /** Stores [value] under [key]; a null value removes the key. */
    fun encode(key: String, value: String?): Boolean {
        if (value == null) values.remove(key) else values[key] = value
        return true
    }

    fun decodeString(key: String): String? = values[key]

    fun removeValueForKey(key: String) {
        values.remove(key)
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private val stores = ConcurrentHashMap<String, MMKV>()

        /** The same [id] always gives the same store. */
        @JvmStatic
        fun mmkvWithID(id: String): MMKV = stores.computeIfAbsent(id) { MMKV() }

        @JvmStatic
        fun mmkvWithID(id: String, mode: Int): MMKV = mmkvWithID(id)
    }
}
