// Stand-in for the OpenVPN engine: connection state levels.
package de.blinkt.openvpn.core

enum class ConnectionStatus { LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_CONNECTING }
