// Stand-in for the OpenVPN engine: state and log broadcasting to listeners.
package de.blinkt.openvpn.core

import java.util.concurrent.CopyOnWriteArrayList
import w8.b_2

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, message: String?, resId: Int, level: b_2?)
        fun setConnectedVPN(uuid: String?)
    }

    interface LogListener {
        fun newLog(logItem: LogItem?)
    }

    private val states = CopyOnWriteArrayList<StateListener>()
    private val logs = CopyOnWriteArrayList<LogListener>()
    private var last: (StateListener) -> Unit = { it.updateState("NOPROCESS", "", 0, b_2.LEVEL_NOTCONNECTED) }

    @JvmStatic fun c(l: StateListener) {
        states.add(l)
        last(l)
    }

    @JvmStatic fun b(l: LogListener) { logs.add(l) }

    @JvmStatic fun D(l: StateListener) { states.remove(l) }

    @JvmStatic fun C(l: LogListener) { logs.remove(l) }

    @JvmStatic fun updateStateString(state: String, message: String, level: b_2) {
        last = { it.updateState(state, message, 0, level) }
        states.forEach(last)
    }

    @JvmStatic fun setConnectedVPN(uuid: String?) = states.forEach { it.setConnectedVPN(uuid) }
}
