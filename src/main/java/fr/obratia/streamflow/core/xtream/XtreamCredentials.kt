package fr.obratia.streamflow.core.xtream

import java.net.URLEncoder

/**
 * Xtream Codes connection. All endpoints are built client-side.
 * [baseUrl] is the panel root, e.g. `http://host:port` (no trailing slash needed).
 */
data class XtreamCredentials(
    val baseUrl: String,
    val username: String,
    val password: String,
) {
    /**
     * Construction throws IllegalArgumentException on any blank field, so every URL below carries
     * non-empty credentials.
     */
    init {
        require(baseUrl.isNotBlank()) { "baseUrl is blank" }
        require(username.isNotBlank()) { "username is blank" }
        require(password.isNotBlank()) { "password is blank" }
    }

    /** Panel root with no trailing slash, e.g. `http://host:port`. */
    private val normalizedBase: String get() = baseUrl.trimEnd('/')

    /** `http(s)://host:port/player_api.php?username=U&password=P` */
    val apiUrl: String get() = "$normalizedBase/player_api.php?username=${q(username)}&password=${q(password)}"

    /**
     * These use & because apiUrl already ends in a query string.
     */
    val categoriesUrl: String get() = "$apiUrl&action=get_live_categories"
    val liveStreamsUrl: String get() = "$apiUrl&action=get_live_streams"

    /** Account/server info. */
    val serverInfoUrl: String get() = "$apiUrl&action=get_server_info"

    /** Full channel list as an M3U playlist (all categories) in a single GET. */
    val m3uUrl: String
        get() = "$normalizedBase/get.php?username=${q(username)}&password=${q(password)}&type=m3u_plus&output=ts"

    /** All channels' EPG as one XMLTV document. */
    val epgUrl: String
        get() = "$normalizedBase/xmltv.php?username=${q(username)}&password=${q(password)}"

    /** Channels of one category. */
    fun liveStreamsByCategoryUrl(categoryId: String): String =
        "$liveStreamsUrl&category_id=${q(categoryId)}"

    /**
     * Credentials go into path segments here. The extension is appended unencoded.
     */
    fun streamUrl(streamId: String, extension: String = "ts"): String =
        "$normalizedBase/live/${p(username)}/${p(password)}/${p(streamId)}.$extension"

    /** Keeps the password out of debug output. */
    override fun toString(): String = "XtreamCredentials($normalizedBase, $username, ***)"

    private companion object {
        // Form-style encoding: percent-encode then map the space-plus Java emits back to the
        // RFC 3986 path-style %20, so it is safe in both query values and path segments.
        fun q(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        /**
         * URLEncoder turns a literal plus into %2B, so the replace only affects spaces. For
         * example, "a b+c" becomes "a%20b%2Bc".
         */
        fun p(value: String): String = q(value)
    }
}
