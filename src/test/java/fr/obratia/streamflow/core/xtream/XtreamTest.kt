/*
 * Checks the Xtream layer through its outputs. XtreamUrlParser turns loose panel or stream links
 * into a base URL and credentials, and XtreamCredentials builds each endpoint with the user and
 * password percent-encoded. XtreamApi turns JSON arrays into categories and streams. The shared
 * creds instance feeds both the endpoint checks and the stream parsing, so the stream URLs
 * compared in the last test come from the same builder checked in the second.
 */
package fr.obratia.streamflow.core.xtream

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class XtreamTest {
    /**
     * The space and plus exercise encoding, and the trailing slash on the base is dropped, as the
     * toString check shows.
     */
    private val creds = XtreamCredentials("http://host:8080/", "u ser", "p+w")

    @Test
    fun `parses panel URLs, stream routes and rejects bad authorities`() {
        // Surrounding spaces, a missing scheme and an upper-case USERNAME key are accepted;
        // player_api.php is cut from the base, and the extra user=x does not replace username.
        val api = XtreamUrlParser.parse(" host:8080/xtream/player_api.php?USERNAME=u&password=p&user=x ")!!
        assertEquals(XtreamUrlParser.Parsed("http://host:8080/xtream", "u", "p"), api)

        // For a /live/user/pass/id route, the base is everything before live, and the a@ user info
        // is removed from the host.
        val route = XtreamUrlParser.parse("https://a@cdn.tv/x/live/u1/p1/12.ts")!!
        assertEquals(XtreamUrlParser.Parsed("https://cdn.tv/x", "u1", "p1"), route)
        // With no scheme and no type segment, the last three segments are read as user, password
        // and id, and http is assumed.
        assertEquals(
            XtreamUrlParser.Parsed("http://cdn.tv", "u2", "p2"),
            XtreamUrlParser.parse("cdn.tv/u2/p2/99"),
        )
        // A link without credentials still parses, but it is flagged incomplete rather than
        // rejected.
        assertEquals(false, XtreamUrlParser.parse("http://cdn.tv/list.m3u")!!.isComplete)

        // Each bad input is passed as the assertion message, so a failure names the case: an empty
        // string, a non-http scheme, port 0 or above 65535, an extra colon, or an empty host.
        for (bad in listOf("", "ftp://host", "http://host:0", "http://host:70000", "http://a:b:c", "http://:80")) {
            assertNull(XtreamUrlParser.parse(bad), bad)
        }
    }

    @Test
    fun `builds every endpoint with encoded credentials`() {
        // A space becomes %20 and a plus becomes %2B, not form-style plus signs.
        val api = "http://host:8080/player_api.php?username=u%20ser&password=p%2Bw"
        assertEquals(api, creds.apiUrl)
        assertEquals("$api&action=get_live_categories", creds.categoriesUrl)
        assertEquals("$api&action=get_live_streams&category_id=a%20b", creds.liveStreamsByCategoryUrl("a b"))
        assertEquals("$api&action=get_server_info", creds.serverInfoUrl)
        assertEquals("http://host:8080/get.php?username=u%20ser&password=p%2Bw&type=m3u_plus&output=ts", creds.m3uUrl)
        assertEquals("http://host:8080/xmltv.php?username=u%20ser&password=p%2Bw", creds.epgUrl)
        assertEquals("http://host:8080/live/u%20ser/p%2Bw/7.m3u8", creds.streamUrl("7", "m3u8"))
        assertEquals("XtreamCredentials(http://host:8080, u ser, ***)", creds.toString())
        assertFailsWith<IllegalArgumentException> { XtreamCredentials("http://h", " ", "p") }
    }

    @Test
    fun `reads string or number fields and skips incomplete streams`() {
        // A numeric category_id is read as its string form, and a missing id gives null instead of
        // dropping the category.
        val categories = XtreamApi.parseCategories("""[{"category_id":3,"category_name":"Sport"},{"category_name":"Sans id"}]""")
        assertEquals(listOf("3", null), categories.map { it.id })

        val streams = XtreamApi.parseStreams(
            """[
              {"stream_id":"5","name":"Eurosport","category_id":"3","num":12,"stream_icon":"http://l/e.png","epg_channel_id":""},
              {"stream_id":6,"name":"Autre","category_id":"99"},
              {"stream_id":null,"name":"Sans id"},
              {"stream_id":8,"name":""}
            ]""",
            creds,
            mapOf("3" to "Sport"),
        )
        // Streams with a null id or an empty name are skipped, while a numeric id such as 6 is
        // kept.
        assertEquals(listOf("5", "6"), streams.map { it.id })
        // Category 99 is absent from the name map, so it falls back to Uncategorised.
        assertEquals(listOf("Sport", "Uncategorised"), streams.map { it.categoryName })
        assertEquals(12, streams[0].number)
        assertEquals("http://l/e.png", streams[0].logoUrl)
        // An empty epg_channel_id is turned into null.
        assertNull(streams[0].epgChannelId)
        // The stream URL built during parsing matches streamUrl with its default extension.
        assertEquals(creds.streamUrl("6"), streams[1].streamUrl)
        // An object body, such as an auth reply, in place of an array makes parsing throw.
        assertFails { XtreamApi.parseStreams("""{"user_info":{"auth":0}}""", creds, emptyMap()) }
    }
}
