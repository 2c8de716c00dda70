// Stand-in for the OpenVPN engine: the in-memory profile store.
package w8

import android.content.Context
import u8.a_2

class f_2 private constructor() {
    private val profiles = ArrayList<a_2>()

    fun a(profile: a_2?) {
        profile?.let(profiles::add)
    }

    fun q(context: Context) {}

    fun o(context: Context, profile: a_2?) {}

    fun j(name: String?) = profiles.find { it.i == name }

    fun k(): MutableCollection<a_2> = profiles

    fun byUuid(uuid: String?) = profiles.find { it.t().toString() == uuid }

    companion object {
        private val instance = f_2()
        /** The connected profile's UUID. */
        var connected: String? = null

        @JvmStatic fun g(context: Context) = instance

        @JvmStatic fun s(context: Context) {
            connected = null
        }
    }
}
