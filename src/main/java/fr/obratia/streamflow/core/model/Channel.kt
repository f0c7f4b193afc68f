package fr.obratia.streamflow.core.model

/**
 * StreamFlow's normalised channel model.
 *
 * Captures the configuration of a TV channel: its playback URL and IPTV metadata
 * (logo URL, EPG id, ordinal number).
 *
 * @property id       The channel's stable identifier.
 * @property streamUrl The stream URL of the channel.
 * @property categoryId   The id of the containing category, if known.
 * @property categoryName The name of the containing category, or a fallback string.
 * @property logoUrl      The channel logo URL.
 * @property epgChannelId The EPG id of the channel.
 * @property number       The channel's ordinal number (0 = unknown).
 */
data class Channel(
    val id: String,
    val name: String,
    val streamUrl: String,
    val categoryId: String?,
    val categoryName: String,
    val logoUrl: String? = null,
    val epgChannelId: String? = null,
    val number: Int = 0,
)
