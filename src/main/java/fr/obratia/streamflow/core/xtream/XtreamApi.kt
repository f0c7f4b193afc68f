package fr.obratia.streamflow.core.xtream

import fr.obratia.streamflow.core.m3u.M3uParser
import fr.obratia.streamflow.core.model.Category
import fr.obratia.streamflow.core.model.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Reads the JSON bodies of the Xtream Codes `player_api.php` actions into the core model.
 *
 * Panels send ids, names and numbers either as JSON strings or as numbers; both are accepted.
 * A body that is not a JSON array (a panel answers bad credentials with an object such as
 * `{"user_info":{"auth":0}}`) throws, so the caller can fall back to the account's M3U.
 */
object XtreamApi {

    /** Parses the body of `action=get_live_categories`; a missing id gives a null [Category.id]. */
    fun parseCategories(json: String): List<Category> =
        entries(json).map { item ->
            Category(
                id = text(item, "category_id"),
                name = text(item, "category_name") ?: M3uParser.NO_CATEGORY,
            )
        }

    /**
     * Parses the body of `action=get_live_streams` into channels played through
     * [XtreamCredentials.streamUrl]. [categoryNames] maps category ids to names; an absent or
     * unknown id gets the same fallback name as [M3uParser]. Entries with no stream id or no name
     * are left out.
     */
    fun parseStreams(
        json: String,
        credentials: XtreamCredentials,
        categoryNames: Map<String, String>,
    ): List<Channel> =
        entries(json).mapNotNull { item ->
            val streamId = text(item, "stream_id") ?: return@mapNotNull null
            val name = text(item, "name") ?: return@mapNotNull null
            val categoryId = text(item, "category_id")
            Channel(
                id = streamId,
                name = name,
                streamUrl = credentials.streamUrl(streamId),
                categoryId = categoryId,
                categoryName = categoryId?.let { categoryNames[it] } ?: M3uParser.NO_CATEGORY,
                logoUrl = text(item, "stream_icon"),
                epgChannelId = text(item, "epg_channel_id"),
                number = text(item, "num")?.toIntOrNull() ?: 0,
            )
        }

    /** The objects of a top-level JSON array; throws when the body is anything else. */
    private fun entries(json: String): List<JsonObject> =
        Json.parseToJsonElement(json).jsonArray.map { it.jsonObject }

    /** A string or number field as trimmed text, or null when absent, null or empty. */
    private fun text(item: JsonObject, key: String): String? =
        (item[key] as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null }
}
