package fr.obratia.streamflow.core.net

/** Coarse progress emitted while a source is loaded. UI-agnostic. */
sealed interface LoadProgress {
    /**
     * Payload-free states are data objects, so each is a single instance with a readable toString.
     */
    data object Connecting : LoadProgress
    data object DownloadingChannels : LoadProgress
    data class CategoriesLoaded(val count: Int) : LoadProgress

    data class Finished(val channelCount: Int) : LoadProgress

    /** Loading fell back to M3U, with the reason why. */
    data class FallingBackToM3u(val reason: String) : LoadProgress
}
