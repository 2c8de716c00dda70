/*
 * Each call opens the MMKV store with ID MAIN in multi-process mode.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import com.tencent.mmkv.MMKV

object MainKvStoreFactory : Function0<MMKV> {
    override fun invoke(): MMKV = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
}
