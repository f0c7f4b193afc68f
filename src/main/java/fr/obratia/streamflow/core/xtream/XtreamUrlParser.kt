/*
 * Turns a user-typed Xtream Codes address into a base URL plus any username and password it
 * carries. parse strips whitespace, checks the scheme and the authority through isValidAuthority,
 * and then splits off the path, query and fragment. parseQuery and decode supply the credentials
 * and the decoded segments. Stream routes, endpoint files and bare user/pass/id paths are then cut
 * from the path, and any other prefix stays in the base URL.
 */
package fr.obratia.streamflow.core.xtream

import java.net.URLDecoder
import java.util.Locale

/**
 * Parser for Xtream Codes URLs.
 *
 * - remove the Xtream endpoint files (`get.php`, `player_api.php`, ...),
 * - remove stream routes (`/live/user/pass/id.ts`, `/movie/...`, `/series/...`, `/timeshift/...`),
 * - keep any other base path such as `/xtream`,
 * - extract credentials from the query string or stream route when possible.
 */
object XtreamUrlParser {

    private val ENDPOINT_FILES = setOf(
        "get.php",
        "player_api.php",
        "xmltv.php",
        "panel_api.php",
        "portal.php",
        "enigma2.php",
    )

    private val STREAM_PREFIXES = setOf("live", "movie", "series", "timeshift")
    /**
     * Allows only unreserved characters, percent signs, brackets and colons, so stray symbols are
     * rejected before host and port are split.
     */
    private val AUTHORITY_REGEX = Regex("""^[A-Za-z0-9._~%\-\[\]:]+$""")
    private val STREAM_ID_REGEX = Regex("""^\d+(\.[A-Za-z0-9]+)?$""")

    data class Parsed(
        val baseUrl: String,
        val username: String?,
        val password: String?,
    ) {
        val isComplete: Boolean get() = !username.isNullOrBlank() && !password.isNullOrBlank()
    }

    fun normalizeBaseUrl(input: String): String? = parse(input)?.baseUrl

    fun parse(input: String): Parsed? {
        // Removes whitespace inside the text too, so a pasted address with spaces or line breaks
        // still parses.
        val raw = input.trim().replace(Regex("""\s"""), "")
        if (raw.isEmpty()) return null

        val withScheme = when {
            raw.contains("://") -> raw
            else -> "http://$raw"
        }

        val schemeEnd = withScheme.indexOf("://")
        val scheme = withScheme.substring(0, schemeEnd).lowercase()
        if (scheme != "http" && scheme != "https") return null

        val rest = withScheme.substring(schemeEnd + 3)
        val authorityRaw = rest.takeWhile { it != '/' && it != '?' && it != '#' }
        // Drops everything up to the last '@', so user info in the authority never becomes
        // credentials.
        val authority = authorityRaw.substringAfterLast('@')
        if (!isValidAuthority(authority)) return null

        val afterAuthority = rest.substring(authorityRaw.length)
        val path = afterAuthority.substringBefore('?').substringBefore('#')
        val query = afterAuthority.substringAfter('?', "").substringBefore('#')
        val queryParams = parseQuery(query)
        // parseQuery lowercases keys, so Username=... matches here. Query credentials win because
        // the path values below only fill blanks.
        var username = queryParams["username"] ?: queryParams["user"]
        var password = queryParams["password"] ?: queryParams["pass"]

        val rawSegments = path.split('/')
            .filter { it.isNotEmpty() }
        // A '+' in a path segment is a literal plus, not a space.
        val segments = rawSegments.map { it.split('+').joinToString("+") { part -> decode(part) } }

        val streamIdx = segments.indexOfFirst { item ->
            STREAM_PREFIXES.contains(item.lowercase())
        }

        val basePathSegments = when {
            // Requires the prefix plus user and password segments. For host/xtream/live/u/p/1.ts,
            // streamIdx is 1 and size 5 is at least 4, so the credentials are u and p and the base
            // path keeps only xtream.
            streamIdx >= 0 && segments.size >= streamIdx + 3 -> {
                if (username.isNullOrBlank()) username = segments[streamIdx + 1]
                if (password.isNullOrBlank()) password = segments[streamIdx + 2]
                segments.take(streamIdx)
            }
            segments.lastOrNull()?.lowercase() in ENDPOINT_FILES -> segments.dropLast(1)
            // Bare stream route: /user/pass/id(.ext)
            segments.size == 3 && STREAM_ID_REGEX.matches(segments[2]) -> {
                // For /u/p/42.ts, u and p fill missing credentials and the whole path is dropped.
                if (username.isNullOrBlank()) username = segments[0]
                if (password.isNullOrBlank()) password = segments[1]
                emptyList()
            }
            else -> segments
        }

        // The base path is rebuilt from the raw segments, so percent-escapes are kept.
        val basePath = if (basePathSegments.isEmpty()) ""
        else "/" + rawSegments.take(basePathSegments.size).joinToString("/")

        return Parsed(
            baseUrl = "$scheme://$authority$basePath",
            username = username?.takeIf { it.isNotBlank() },
            password = password?.takeIf { it.isNotBlank() },
        )
    }

    private fun isValidAuthority(authority: String): Boolean {
        if (authority.isBlank()) return false
        if (!AUTHORITY_REGEX.matches(authority)) return false

        val host: String
        val portPart: String?
        if (authority.startsWith("[")) {
            val close = authority.indexOf(']')
            if (close < 0) return false
            host = authority.substring(1, close)
            portPart = authority.substring(close + 1).removePrefix(":").ifEmpty { null }
        } else {
            val colonCount = authority.count { it == ':' }
            when {
                colonCount == 1 -> {
                    host = authority.substringBefore(':')
                    portPart = authority.substringAfter(':').ifEmpty { null }
                }
                // Two or more colons without brackets cannot be split into host and port.
                authority.contains(':') -> return false
                else -> {
                    host = authority
                    portPart = null
                }
            }
        }

        if (host.isBlank()) return false
        if (portPart != null) {
            // A trailing colon with no digits means no port. Otherwise the port must be an integer
            // from 1 to 65535.
            val port = portPart.toIntOrNull() ?: return false
            if (port !in 1..65535) return false
        }
        return true
    }

    private fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return query.split('&')
            .mapNotNull { param ->
                if (param.isBlank() || '=' !in param) return@mapNotNull null
                // Skips parameters without '=', and a repeated key keeps its last value through
                // toMap.
                val key = decode(param.substringBefore('=')).lowercase()
                val value = decode(param.substringAfter('='))
                if (key.isBlank()) null else key to value
            }
            .toMap()
    }

    /**
     * URLDecoder turns '+' into a space and throws on a malformed escape such as a lone '%'. In
     * that case the raw text is returned.
     */
    private fun decode(value: String): String = try {
        URLDecoder.decode(value, "UTF-8")
    } catch (_: Exception) {
        value
    }
}
