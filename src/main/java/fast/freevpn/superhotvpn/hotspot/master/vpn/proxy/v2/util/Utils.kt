/*
 * Helpers for decoding share-link bodies and for stopping the V2Ray service by broadcast.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util

import android.content.Context
import java.util.Base64

object Utils {
    /** Decodes standard or URL-safe base64, padding optional; "" when [text] is not base64. */
    fun decode(text: String): String = try {
        // Maps - and _ to + and / so that URL-safe text also goes through the standard decoder.
        String(Base64.getDecoder().decode(text.trim().replace('-', '+').replace('_', '/')))
    } catch (e: Exception) {
        ""
    }

    /**
     * Key 4 is the stop message that V2RayVpnService handles.
     */
    fun stopVService(context: Context) = MessageUtil.sendMsg2Service(context, 4, "")
}
