/*
 * Each invoke builds a new MutableLiveData<Int> that holds no value yet.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import androidx.lifecycle.MutableLiveData

object IntLiveDataFactory : Function0<MutableLiveData<Int>> {
    override fun invoke(): MutableLiveData<Int> = MutableLiveData()
}
