// Stand-in for the OpenVPN engine: the service's in-process binder interface (in place of AIDL).
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IOpenVPNServiceInternal : IInterface {
    fun stopVPN(replaceConnection: Boolean): Boolean
    fun userPause(shouldBePaused: Boolean)

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        override fun asBinder(): IBinder = this

        companion object {
            @JvmStatic fun asInterface(binder: IBinder?) = binder as? IOpenVPNServiceInternal
        }
    }
}
