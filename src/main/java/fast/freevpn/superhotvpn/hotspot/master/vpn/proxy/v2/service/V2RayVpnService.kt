/*
 * Runs one V2Ray core for the server selected in the key-value store and talks to the UI only
 * through broadcasts. onCreate registers a receiver for MessageUtil.ACTION_SERVICE. Each start
 * command builds the config text and starts the core. Broadcasts with key 1, 6 or 4 then query,
 * measure or stop the core. Replies go out through sendMsg2UI as a what code and an int content.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.MainKvStoreFactory
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp.ServerRawKvFactory
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.EConfigType
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.dto.V2rayConfig
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.MessageUtil
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.MmkvManager
import libv2ray.V2RayPoint
import kotlin.concurrent.thread

/** Runs the selected server. Messages: 1 -> 11/12 (running or not), 6 -> 61 + delay, 4 -> stop, 41. */
class V2RayVpnService : VpnService() {
    private val core = V2RayPoint()

    /**
     * Registered as not exported, so only broadcasts from this app reach it.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.getIntExtra("key", 0)) {
                1 -> reply(if (core.isRunning) 11 else 12)
                // measureDelay blocks, so it runs on its own thread and the reply is sent from
                // that thread.
                6 -> thread { reply(61, core.measureDelay().toInt()) }
                4 -> {
                    // Stop order: the core stops, the UI hears 41, the receiver is removed, and
                    // the service ends.
                    core.stopLoop()
                    reply(41)
                    unregisterReceiver(this)
                    stopSelf()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(MessageUtil.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When nothing is selected, the empty key finds no config, which leads to reply 32.
        val guid = MainKvStoreFactory().decodeString(MmkvManager.KEY_SELECTED).orEmpty()
        val config = MmkvManager.decodeServerConfig(guid)
        // A custom server runs its raw full config, a link's server its outbound. Answers 31, or 32
        // when it failed.
        val run = config?.let {
            if (it.configType == EConfigType.CUSTOM) ServerRawKvFactory().decodeString(guid)
            else Gson().toJson(V2rayConfig(listOfNotNull(it.outboundBean)))
        }
        // runLoop is called only when a config text exists; a false result from it also answers
        // 32.
        reply(if (run != null && core.runLoop(run)) 31 else 32)
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    private fun reply(what: Int, content: Int = 0) = MessageUtil.sendMsg2UI(this, what, content)
}
