// Stand-in for the OpenVPN engine: state and log broadcasting to listeners.
package de.blinkt.openvpn.core

import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, message: String?, resId: Int, level: ConnectionStatus?)
        fun setConnectedVPN(uuid: String?)
    }

    interface LogListener {
        fun newLog(logItem: LogItem?)
    }

    private val states = CopyOnWriteArrayList<StateListener>()
    private val logs = CopyOnWriteArrayList<LogListener>()
    private var last: (StateListener) -> Unit = { it.updateState("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED) }

    @JvmStatic fun addStateListener(l: StateListener) {
        states.add(l)
        last(l)
    }

    @JvmStatic fun addLogListener(l: LogListener) { logs.add(l) }

    @JvmStatic fun removeStateListener(l: StateListener) { states.remove(l) }

    @JvmStatic fun removeLogListener(l: LogListener) { logs.remove(l) }

    @JvmStatic fun updateStateString(state: String, message: String, level: ConnectionStatus) {
        // Listeners always get resId 0; the real class passes a string resource naming the state.
        last = { it.updateState(state, message, 0, level) }
        states.forEach(last)
    }

    @JvmStatic fun setConnectedVPN(uuid: String?) = states.forEach { it.setConnectedVPN(uuid) }
}
