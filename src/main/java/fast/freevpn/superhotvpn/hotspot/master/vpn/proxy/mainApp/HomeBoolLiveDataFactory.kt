/*
 * Each invoke returns a fresh MutableLiveData<Boolean> with no value set, so callers never share
 * an instance.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import androidx.lifecycle.MutableLiveData

object HomeBoolLiveDataFactory : Function0<MutableLiveData<Boolean>> {
    override fun invoke(): MutableLiveData<Boolean> = MutableLiveData()
}
