/*
 * Small JSON-over-HTTP client on HttpURLConnection. Every call runs on the io dispatcher, sends
 * an optional bearer token and returns the reply body; a status outside 2xx becomes an
 * HttpStatusException carrying the status and the reason the reply gives.
 */
package com.caldalin.networks.core.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class JsonHttp(private val timeoutMillis: Int = 15_000) {
    /**
     * Replies may carry fields the models lack, and absent optional fields decode to defaults.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    suspend fun get(url: String, token: String? = null): String = request(url, "GET", null, token).decodeToString()

    suspend fun post(url: String, body: String, token: String? = null): String =
        request(url, "POST", body, token).decodeToString()

    suspend fun getBytes(url: String): ByteArray = request(url, "GET", null, null)

    private suspend fun request(url: String, method: String, body: String?, token: String?): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = timeoutMillis
                conn.readTimeout = timeoutMillis
                conn.requestMethod = method
                token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                if (status !in 200..299) {
                    throw HttpStatusException(status, reasonOf(conn.errorStream?.use { it.readBytes() }?.decodeToString()))
                }
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }

    /** The reply's "detail" field when it is a JSON object with one, else its trimmed text. */
    private fun reasonOf(text: String?): String =
        runCatching { json.parseToJsonElement(text!!).jsonObject["detail"]!!.jsonPrimitive.content }
            .getOrElse { text.orEmpty().trim().take(200) }
}
