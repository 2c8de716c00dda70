// Stand-in for the OpenVPN engine: the in-memory profile store.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

class ProfileManager private constructor() {
    private val profiles = ArrayList<VpnProfile>()

    fun addProfile(profile: VpnProfile?) {
        profile?.let(profiles::add)
    }

    /**
     * Both saves do nothing here; the real manager writes profiles to app storage.
     */
    fun saveProfileList(context: Context) {}

    fun saveProfile(context: Context, profile: VpnProfile?) {}

    fun getProfileByName(name: String?) = profiles.find { it.mName == name }

    fun getProfiles(): MutableCollection<VpnProfile> = profiles

    fun byUuid(uuid: String?) = profiles.find { it.getUUID().toString() == uuid }

    companion object {
        private val instance = ProfileManager()
        @JvmStatic fun getInstance(context: Context) = instance

        @JvmStatic fun setConntectedVpnProfileDisconnected(context: Context) {}
    }
}
