/*
 * Each call opens the MMKV store with ID SERVER_RAW in multi-process mode.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import com.tencent.mmkv.MMKV

object ServerRawKvFactory : Function0<MMKV> {
    override fun invoke(): MMKV = MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)
}
