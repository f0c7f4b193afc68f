package fr.obratia.streamflow.core.model

/**
 * A group of channels.
 *
 * @property id        The category id, or null when none is known.
 * @property channelCount The number of channels in this category (0 when not computed).
 */
data class Category(
    val id: String?,
    val name: String,
    val channelCount: Int = 0,
)
