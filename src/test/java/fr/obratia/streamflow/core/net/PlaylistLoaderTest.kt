/*
 * Runs PlaylistLoader with a real OkHttpFetcher against a MockWebServer whose answers are chosen
 * per request. The three tests cover a successful Xtream API load, the fallback to the account's
 * M3U when the API answers a JSON object, and a direct M3U URL including an HTTP error. Each test
 * must call serve() before loading, since serve() starts the server.
 */
package fr.obratia.streamflow.core.net

import fr.obratia.streamflow.core.model.LoadKind
import fr.obratia.streamflow.core.xtream.XtreamCredentials
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class PlaylistLoaderTest {
    /**
     * A fresh server per test instance, shut down after each test.
     */
    private val server = MockWebServer()
    private val loader = PlaylistLoader(OkHttpFetcher())

    private val m3u = """
        #EXTM3U
        #EXTINF:-1 tvg-id="tf1.fr" group-title="FR | INFO",TF1
        http://cdn/live/u/p/1.ts
    """.trimIndent()

    @AfterEach
    fun stop() = server.shutdown()

    /** Answers each path with [answers], keyed by the request's `action` or by its file name. */
    private fun serve(answers: Map<String, MockResponse>) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // "/player_api.php?action=get_live_streams" gives "get_live_streams";
                // "/get.php?..." gives "get.php". Unknown keys answer 404.
                val key = url.queryParameter("action") ?: url.pathSegments.last()
                return answers[key] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    private fun xtream() =
        PlaylistSource.Xtream(XtreamCredentials(server.url("/").toString(), "demo", "pa ss"))

    @Test
    fun `loads an Xtream account through the API`() = runBlocking {
        // Ids arrive as a number in one place and a string in another, and the icon is empty, to
        // check that both forms are read.
        serve(
            mapOf(
                "get_live_categories" to MockResponse().setBody("""[{"category_id":"7","category_name":"FR | INFO"}]"""),
                "get_live_streams" to MockResponse().setBody(
                    """[{"stream_id":42,"name":"TF1","category_id":7,"num":"3","stream_icon":""}]""",
                ),
            ),
        )
        val progress = mutableListOf<LoadProgress>()
        val playlist = loader.load(xtream()) { progress += it }

        assertEquals(LoadKind.XTREAM_API, playlist.loadedVia)
        val channel = playlist.channels.single()
        assertEquals("FR | INFO", channel.categoryName)
        // The space in the password is percent-encoded in the stream path.
        assertEquals(server.url("/live/demo/pa%20ss/42.ts").toString(), channel.streamUrl)
        assertEquals(listOf("FR | INFO"), playlist.categories.map { it.name })
        assertEquals(LoadProgress.Finished(1), progress.last())
        assertTrue(LoadProgress.CategoriesLoaded(1) in progress)
    }

    @Test
    fun `falls back to the account's M3U when the API fails or answers an object`() = runBlocking {
        serve(
            mapOf(
                "get_live_categories" to MockResponse().setBody("""{"user_info":{"auth":0}}"""),
                "get.php" to MockResponse().setBody(m3u),
            ),
        )
        val progress = mutableListOf<LoadProgress>()
        val playlist = loader.load(xtream()) { progress += it }

        assertEquals(LoadKind.M3U, playlist.loadedVia)
        assertEquals("TF1", playlist.channels.single().name)
        assertTrue(progress.any { it is LoadProgress.FallingBackToM3u })
        // Drains the recorded requests without waiting; the last one is the M3U download.
        val get = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }
            .last().requestUrl!!
        assertEquals("m3u_plus", get.queryParameter("type"))
        // The query decodes back to the original password.
        assertEquals("pa ss", get.queryParameter("password"))
    }

    @Test
    fun `loads a direct M3U URL and lets an HTTP error reach the caller`() = runBlocking {
        serve(mapOf("list.m3u" to MockResponse().setBody(m3u)))

        val playlist = loader.load(PlaylistSource.M3u(server.url("/list.m3u").toString()))
        assertEquals(LoadKind.M3U, playlist.loadedVia)
        // One channel gives one category with a count of 1.
        assertEquals(1, playlist.categories.single().channelCount)

        // The dispatcher's 404 reaches the caller as HttpStatusException rather than an empty
        // playlist.
        val error = assertFailsWith<HttpStatusException> {
            loader.load(PlaylistSource.M3u(server.url("/missing.m3u").toString()))
        }
        assertEquals(404, error.code)
    }
}
