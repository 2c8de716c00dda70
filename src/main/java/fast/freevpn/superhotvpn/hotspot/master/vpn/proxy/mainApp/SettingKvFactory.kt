/*
 * Each call opens the MMKV store with ID SETTING in multi-process mode.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import com.tencent.mmkv.MMKV

object SettingKvFactory : Function0<MMKV> {
    override fun invoke(): MMKV = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
}
