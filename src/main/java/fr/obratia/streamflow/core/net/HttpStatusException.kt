package fr.obratia.streamflow.core.net

import java.io.IOException

/** Non-2xx HTTP response. */
class HttpStatusException(val code: Int, url: String) : IOException("HTTP $code from $url")
