/*
 * A broadcast receiver that stops the VPN when its alarm fires. The same class schedules a
 * one-shot alarm aimed at itself, and onReceive stops the tunnel that the selected server uses. A
 * mode-2 server is stopped through OpenVPNService; any other server is stopped with the V2Ray stop
 * broadcast.
 */
package fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.mainApp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.AppConfig
import de.blinkt.openvpn.core.OpenVPNService
import fast.freevpn.superhotvpn.hotspot.master.vpn.proxy.v2.util.Utils

/** The auto-disconnect: when the alarm fires, the running tunnel is stopped. */
class Alarm : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (AppConfig.getInstance(context).connectMode() == 2) {
            // The flag is set before the disconnect request is sent to the service.
            OpenVPNService.userDisconnected = true
            context.startService(Intent(context, OpenVPNService::class.java).setAction(OpenVPNService.DISCONNECT_VPN))
        } else {
            Utils.stopVService(context)
        }
    }

    /** Sets the alarm [minutes] ahead, in place of any earlier one. */
    fun setAlarm(context: Context, minutes: Int) {
        // minutes is widened to Long before the addition, so 30 minutes sets the alarm 1,800,000
        // ms from now; RTC_WAKEUP uses wall-clock time and wakes the device.
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60_000L, pendingIntent(context))
    }

    fun cancelAlarm(context: Context) {
        alarmManager(context).cancel(pendingIntent(context))
    }

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Uses the same request code and intent every time, so set replaces the earlier alarm and
     * cancel finds it.
     */
    private fun pendingIntent(context: Context) =
        PendingIntent.getBroadcast(context, 0, Intent(context, Alarm::class.java), PendingIntent.FLAG_IMMUTABLE)
}
