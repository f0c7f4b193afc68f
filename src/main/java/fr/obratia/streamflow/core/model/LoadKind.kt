package fr.obratia.streamflow.core.model

/** How a playlist was loaded. */
enum class LoadKind {
    /** Loaded via the Xtream Codes API. */
    XTREAM_API,

    /** Loaded via an M3U playlist. */
    M3U,
}
