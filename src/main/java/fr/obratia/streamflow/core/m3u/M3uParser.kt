package fr.obratia.streamflow.core.m3u

import fr.obratia.streamflow.core.model.Channel
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.security.MessageDigest

/**
 * M3U parser.
 *
 * Lines are consumed pairwise: a `#EXTINF` header followed by its stream URL. Each pair becomes a
 * [Channel]. VOD entries (category names containing vod/series/film/movie/serie) are excluded by
 * default, and duplicate stream IDs are always dropped.
 */
object M3uParser {

    private const val EXTINF = "#EXTINF:"
    private val VOD_KEYWORDS = listOf("vod", "series", "film", "movie", "serie")
    /**
     * Used when group-title is missing or empty.
     */
    internal const val NO_CATEGORY = "Uncategorised"

    /** Parses an M3U file from an [input] stream, stripping VOD entries by default. */
    fun parse(input: InputStream, excludeVod: Boolean = true): List<Channel> =
        parse(BufferedReader(InputStreamReader(input, Charsets.UTF_8)), excludeVod)

    /** Parses an M3U file from raw [text], stripping VOD entries by default. */
    fun parse(text: String, excludeVod: Boolean = true): List<Channel> =
        parse(StringReader(text).buffered(), excludeVod)

    /**
     * `use` closes the reader and with it the caller's input stream.
     */
    private fun parse(reader: BufferedReader, excludeVod: Boolean): List<Channel> =
        reader.use {
            val channels = mutableListOf<Channel>()
            val seen = mutableSetOf<String>()
            var pendingExtinf: String? = null

            var line = it.readLine()
            while (line != null) {
                val trimmed = line.trim()
                when {
                    // A second header before any URL replaces the first, so the earlier entry is
                    // lost.
                    trimmed.startsWith(EXTINF) -> pendingExtinf = trimmed
                    trimmed.startsWith("#") || trimmed.isBlank() -> {} // other tags / blanks
                    else -> {
                        // Not a tag: this is the stream URL paired with the pending EXTINF header.
                        val extinf = pendingExtinf
                        // Cleared before the check so each header pairs with at most one URL, and
                        // a URL with no header before it is skipped.
                        pendingExtinf = null
                        if (extinf != null) {
                            val channel = parseChannel(extinf, trimmed)
                            // The id is only added to the set once the entry passes the VOD
                            // filter, so the first kept entry for a URL wins and excluded entries
                            // never block later ones.
                            if (channel != null &&
                                (!excludeVod || !isVod(channel.categoryName)) &&
                                seen.add(channel.id)
                            ) channels.add(channel)
                        }
                    }
                }
                line = it.readLine()
            }
            channels
        }

    private fun parseChannel(extinf: String, streamUrl: String): Channel? {
        // Entries with no text after the last comma, such as a header ending in ",", are dropped.
        val name = extractDisplayName(extinf) ?: return null
        return Channel(
            id = hash(streamUrl),
            name = name,
            streamUrl = streamUrl,
            categoryId = null,
            categoryName = attribute(extinf, "group-title") ?: NO_CATEGORY,
            logoUrl = attribute(extinf, "tvg-logo"),
            epgChannelId = attribute(extinf, "tvg-id"),
            number = attribute(extinf, "tvg-chno")?.toIntOrNull() ?: 0,
        )
    }

    /** The display name is the text after the LAST comma on the EXTINF line. */
    private fun extractDisplayName(extinf: String): String? =
        extinf.lastIndexOf(',')
            .takeIf { it >= 0 }
            ?.let { extinf.substring(it + 1).trim() }
            ?.takeIf { it.isNotEmpty() }

    /** Reads a quoted `key="value"` attribute from an EXTINF line, or null if absent/empty. */
    private fun attribute(extinf: String, attr: String): String? =
        Regex("""\b${Regex.escape(attr)}="([^"]*)"""")
            .find(extinf)?.groupValues?.get(1)?.ifEmpty { null }

    private fun isVod(groupTitle: String): Boolean {
        val lower = groupTitle.lowercase()
        // Substring match, so a group like "Movies HD" counts as VOD through "movie".
        return VOD_KEYWORDS.any { it in lower }
    }

    /** MD5 hex of the stream URL — the channel's stable id and duplicate-detection key. */
    private fun hash(streamUrl: String): String =
        MessageDigest.getInstance("MD5")
            .digest(streamUrl.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
