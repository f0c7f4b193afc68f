/*
 * Checks two StreamFlowWindow helpers. sourceFor turns the form's URL, user and password into a
 * PlaylistSource, or null. withCleanCategoryNames strips the country tags from a playlist's
 * category names.
 */
package fr.obratia.streamflow.desktop

import fr.obratia.streamflow.core.catalog.ChannelCatalog
import fr.obratia.streamflow.core.model.Channel
import fr.obratia.streamflow.core.model.LoadKind
import fr.obratia.streamflow.core.model.Playlist
import fr.obratia.streamflow.core.net.PlaylistSource
import fr.obratia.streamflow.core.xtream.XtreamCredentials
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class StreamFlowWindowTest {
    @Test
    fun `turns the form into a source`() {
        val creds = XtreamCredentials("http://host:8080", "u", "p")
        // A full link with blank fields stays a plain M3U source, even though its path looks like
        // a stream route.
        assertEquals(PlaylistSource.M3u("http://h/u/p/12.m3u8"), StreamFlowWindow.sourceFor(" http://h/u/p/12.m3u8", "", ""))
        // Credentials in the query give an Xtream source when the fields are blank.
        assertEquals(PlaylistSource.Xtream(creds), StreamFlowWindow.sourceFor("host:8080/get.php?username=u&password=p", " ", ""))
        // A link that parses without credentials falls back to M3U.
        assertIs<PlaylistSource.M3u>(StreamFlowWindow.sourceFor("http://host:8080/list", "", ""))
        // A bare host with both fields filled gives Xtream. A missing password or a host that does
        // not parse gives null.
        assertEquals(PlaylistSource.Xtream(creds), StreamFlowWindow.sourceFor("host:8080", "u", "p"))
        assertNull(StreamFlowWindow.sourceFor("host:8080", "u", ""))
        assertNull(StreamFlowWindow.sourceFor("nothost", "", ""))
    }

    @Test
    fun `cleans category names of the country tags the playlist carries`() {
        // The FR: and |UK| prefixes and the DE word are all stripped, and two channels end up with
        // the same name, NEWS.
        val channels = listOf("FR: SPORTS", "|UK| NEWS", "DE Kino", "UK: NEWS").mapIndexed { i, category ->
            Channel("$i", "C$i", "http://s/$i", null, category)
        }
        val playlist = Playlist(ChannelCatalog.categoriesOf(channels), channels, LoadKind.M3U)
        val cleaned = StreamFlowWindow.withCleanCategoryNames(playlist)
        assertEquals(listOf("SPORTS", "NEWS", "Kino", "NEWS"), cleaned.map { it.categoryName })
    }
}
