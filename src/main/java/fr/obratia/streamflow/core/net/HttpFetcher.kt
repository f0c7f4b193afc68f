package fr.obratia.streamflow.core.net

import java.io.InputStream

/**
 * Minimal seam for network I/O, expressed against [InputStream] rather than OkHttp types.
 * [getText] suits small bodies; [openStream] streams a body without buffering it in memory.
 */
interface HttpFetcher {
    /** Fetches a response body fully into memory. */
    suspend fun getText(url: String): String

    /** Opens the response body for streaming, so a very large response is decoded as it arrives. */
    suspend fun openStream(url: String): InputStream
}
