/*
 * Wraps HttpURLConnection in two suspending calls that every repository goes through. get returns
 * the response body as text, and put sends a JSON body and ignores the reply. Both run on the IO
 * dispatcher and address baseUrl plus a relative path. Any status outside 2xx becomes an
 * IOException that the callers catch.
 */
package de.valvitor.repositories

import de.valvitor.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * JSON over HTTP to the club server at BuildConfig.API_BASE_URL. The system property
 * "valvitor.api" points it at another server, such as the stand-in on this machine.
 */
@Singleton
class ClubApi @Inject constructor() {
    /**
     * Read once, when the instance is created, so the property has to be set before the first
     * injection, as the tests do before launching.
     */
    private val baseUrl = System.getProperty("valvitor.api") ?: BuildConfig.API_BASE_URL

    suspend fun get(path: String): String = request("GET", path, null)

    suspend fun put(path: String, body: String) {
        request("PUT", path, body)
    }

    private suspend fun request(method: String, path: String, body: String?): String =
        withContext(Dispatchers.IO) {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Reading responseCode sends the request. An error status then throws with method,
                // path and code in the message.
                if (connection.responseCode !in 200..299) {
                    throw IOException("$method $path: HTTP ${connection.responseCode}")
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Runs also when writing, the status check or reading throws.
                connection.disconnect()
            }
        }
}

/**
 * Copies the array's strings in index order.
 */
internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
