/*
 * Implements HttpFetcher over OkHttp, running each blocking call on the IO dispatcher. Both
 * methods go through execute, which sends a GET with the configured User-Agent and either returns
 * the open body or throws HttpStatusException. getText reads the body and closes it, while
 * openStream leaves it open for the caller.
 */
package fr.obratia.streamflow.core.net

import java.io.InputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class OkHttpFetcher(
    private val client: OkHttpClient = defaultClient(),
    private val userAgent: String = DEFAULT_USER_AGENT,
) : HttpFetcher {
    override suspend fun getText(url: String): String = withContext(Dispatchers.IO) {
        execute(url).use { it.string() }
    }

    override suspend fun openStream(url: String): InputStream = withContext(Dispatchers.IO) {
        // Intentionally NOT closed here, the caller owns and closes the returned stream.
        execute(url).byteStream()
    }

    private fun execute(url: String): ResponseBody {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .build()

        val response = client.newCall(request).execute()
        val body = response.body
        if (!response.isSuccessful || body == null) {
            // Closing here releases the connection, because no body is handed out on failure.
            response.close()
            throw HttpStatusException(response.code, url)
        }
        return body
    }

    companion object {
        const val DEFAULT_USER_AGENT = "StreamFlow-Desktop/1.0"

        /**
         * The read timeout covers each read on its own, so a slow but steady stream can keep going
         * until the five-minute call limit.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            // Hard upper bound for the whole call, so a stalled server can't hang forever.
            .callTimeout(5, TimeUnit.MINUTES)
            .retryOnConnectionFailure(true)
            .build()
    }
}
