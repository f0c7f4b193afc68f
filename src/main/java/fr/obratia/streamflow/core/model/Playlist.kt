package fr.obratia.streamflow.core.model

/**
 * A full playlist as loaded: a list of categories plus all channels.
 *
 * @property loadedVia  The ingestion method used.
 */
data class Playlist(
    val categories: List<Category>,
    val channels: List<Channel>,
    val loadedVia: LoadKind,
) {
    /** True when the playlist holds no channels. */
    fun isEmpty(): Boolean = channels.isEmpty()
}
