// Stand-in for the OpenVPN engine: a log line.
package de.blinkt.openvpn.core

class LogItem(val message: String)
