/*
 * Downloads a URL's body as text inside a coroutine, and maps the HTTP status code to a body, an
 * empty string or an error.
 */
package com.melteno.common.global.model.json

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a JSON document. Returns "" when the server has no content; throws on a network error
 * or another failing status.
 */
class JsonFetcher {
    /**
     * Runs on the IO dispatcher, so a caller on the main thread only suspends; the connect and
     * read timeouts each allow 15 seconds.
     */
    suspend fun fetchJsonFromUrl(url: String): String = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Reading responseCode sends the request. A 200 returns the whole body decoded as
            // UTF-8, a 204 or 404 gives "", and any other code, such as 500, throws an IOException
            // naming the code and URL.
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK -> connection.inputStream.bufferedReader().use { it.readText() }
                HttpURLConnection.HTTP_NO_CONTENT, HttpURLConnection.HTTP_NOT_FOUND -> ""
                else -> throw IOException("HTTP $code for $url")
            }
        } finally {
            // Runs on every path, the throw included, so the connection is always released.
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15_000
    }
}
