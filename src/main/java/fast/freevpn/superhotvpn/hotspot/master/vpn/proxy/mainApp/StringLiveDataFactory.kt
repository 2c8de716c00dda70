/*
 * Each invoke builds a new MutableLiveData<String> with no initial value.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import androidx.lifecycle.MutableLiveData

object StringLiveDataFactory : Function0<MutableLiveData<String>> {
    override fun invoke(): MutableLiveData<String> = MutableLiveData()
}
