/*
 * Turns a playlist source into a Playlist. A direct M3U URL is streamed through the parser. An
 * Xtream account instead fetches the category list, then the live streams, and labels each stream
 * through a category id-to-name map. Any exception on that path reports a fallback reason and
 * reloads from the account's M3U URL. Progress reaches the callback in call order, ending with the
 * channel count.
 */
package fr.obratia.streamflow.core.net

import fr.obratia.streamflow.core.catalog.ChannelCatalog
import fr.obratia.streamflow.core.m3u.M3uParser
import fr.obratia.streamflow.core.model.LoadKind
import fr.obratia.streamflow.core.model.Playlist
import fr.obratia.streamflow.core.xtream.XtreamApi
import fr.obratia.streamflow.core.xtream.XtreamCredentials

/**
 * Charge une [PlaylistSource] en [Playlist], en déléguant le réseau à un [HttpFetcher].
 *
 * Pour une source Xtream, tente d'abord l'API Xtream ; en cas d'échec, bascule sur le
 * téléchargement de la liste M3U du compte, analysée en flux par [M3uParser].
 */
class PlaylistLoader(private val fetcher: HttpFetcher) {

    suspend fun load(
        source: PlaylistSource,
        onProgress: (LoadProgress) -> Unit = {},
    ): Playlist = when (source) {
        is PlaylistSource.Xtream -> loadXtream(source.credentials, onProgress)
        is PlaylistSource.M3u -> loadM3u(source.url, LoadKind.M3U, onProgress)
    }

    private suspend fun loadXtream(
        credentials: XtreamCredentials,
        onProgress: (LoadProgress) -> Unit,
    ): Playlist {
        onProgress(LoadProgress.Connecting)
        return try {
            val categories = XtreamApi.parseCategories(fetcher.getText(credentials.categoriesUrl))
            onProgress(LoadProgress.CategoriesLoaded(categories.size))
            // Categories with a null id are dropped, and a repeated id keeps the last name, as
            // toMap does.
            val names = categories.mapNotNull { c -> c.id?.let { it to c.name } }.toMap()
            onProgress(LoadProgress.DownloadingChannels)
            val channels =
                XtreamApi.parseStreams(fetcher.getText(credentials.liveStreamsUrl), credentials, names)
            onProgress(LoadProgress.Finished(channels.size))
            Playlist(ChannelCatalog.categoriesOf(channels), channels, LoadKind.XTREAM_API)
        } catch (e: Exception) {
            // Uses toString when the exception has no message, so the reported reason is never
            // null.
            onProgress(LoadProgress.FallingBackToM3u(e.message ?: e.toString()))
            loadM3u(credentials.m3uUrl, LoadKind.M3U, onProgress)
        }
    }

    private suspend fun loadM3u(
        url: String,
        kind: LoadKind,
        onProgress: (LoadProgress) -> Unit,
    ): Playlist {
        onProgress(LoadProgress.DownloadingChannels)
        // use closes the stream whether parsing returns or throws. A failure here goes to the
        // caller with no further fallback.
        val channels = fetcher.openStream(url).use { stream -> M3uParser.parse(stream) }
        onProgress(LoadProgress.Finished(channels.size))
        return Playlist(ChannelCatalog.categoriesOf(channels), channels, kind)
    }
}
