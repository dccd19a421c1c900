/*
 * STAND-IN for the device server, which can't be had here (see README, "Stand-ins"). A small
 * program on the JDK's HttpServer, bound to 127.0.0.1: it serves the wallet catalogue from
 * device-server/wallets.json and the wallet icons (plain one-shape placeholders) from
 * device-server/icons. Activation and the device profile belong to the licence server: they are
 * always refused with an HTTP error and a JSON reason. Run it alone with a port on the command
 * line, or start it in-process (port 0 picks a free one).
 */
package com.caldalin.networks.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class DeviceServer(port: Int = 0, private val dir: File = File("stubs/device-server")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL to type into the app's server field. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/ingest/v1/wallets") { reply(it, 200, File(dir, "wallets.json").readBytes(), "application/json") }
        server.createContext("/hotspot/v1/wallet-icons/") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            val file = File(dir, "icons/$name")
            if (ICON_NAME.matches(name) && file.isFile) reply(ex, 200, file.readBytes(), "image/png") else refuse(ex, 404, "لا توجد أيقونة بهذا الاسم")
        }
        server.createContext("/device/v1/") { refuse(it, 403, "خادم الترخيص غير متاح هنا: لا تفعيل ولا ملف جهاز") }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun refuse(ex: HttpExchange, status: Int, reason: String) =
        reply(ex, status, "{\"detail\": \"$reason\"}".toByteArray(), "application/json")

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.requestBody.use { it.readBytes() }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private companion object {
        val ICON_NAME = Regex("[A-Za-z0-9_-]+\\.png")
    }
}

/** Starts the stand-in on the port given first on the command line (8765 without one). */
fun main(args: Array<String>) {
    val server = DeviceServer(args.firstOrNull()?.toInt() ?: 8765)
    println("device server stand-in on ${server.url}")
}
