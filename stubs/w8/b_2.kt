// Stand-in for the OpenVPN engine: connection state levels.
package w8

enum class b_2 { LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_CONNECTING }
