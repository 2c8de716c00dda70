// Stand-in for the VPN servers and the IP look-up service that the shipped config points at (on
// this machine): each port accepts the tunnels' connections and answers an HTTP GET with the
// caller's address.
package localserver

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object LocalServers {
    private val sockets = mutableListOf<ServerSocket>()

    @Synchronized
    fun start(vararg ports: Int) {
        for (port in ports) {
            val server = ServerSocket()
            server.reuseAddress = true
            server.bind(InetSocketAddress("127.0.0.1", port))
            sockets.add(server)
            thread(isDaemon = true) {
                while (true) {
                    val client = try { server.accept() } catch (_: IOException) { break }
                    thread(isDaemon = true) { serve(client) }
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        sockets.forEach { it.close() }
        sockets.clear()
    }

    private fun serve(client: Socket) = client.use {
        try {
            val line = it.getInputStream().bufferedReader().readLine() ?: return
            if (line.startsWith("GET ")) {
                val body = it.inetAddress.hostAddress
                it.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
            }
        } catch (_: IOException) {
        }
    }
}
