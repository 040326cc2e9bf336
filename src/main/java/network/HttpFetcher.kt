/*
 * Makes a blocking GET with 10-second connect and read timeouts, and folds every failure into
 * null.
 */
package network

import java.net.HttpURLConnection
import java.net.URL

object HttpFetcher {
    /**
     * The body of a GET, or null when the request fails or the answer is not 200.
     */
    fun fetch(url: String): String? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // readText loads the whole body into one string, and use closes the reader.
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } finally {
            // Runs after a read and after a non-200 reply alike.
            connection.disconnect()
        }
    } catch (e: Exception) {
        // Any exception, such as a malformed URL or a timeout, gives the same null as a non-200
        // reply.
        null
    }
}
