package fr.obratia.streamflow.core.net

import fr.obratia.streamflow.core.xtream.XtreamCredentials
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PlaylistSourceTest {
    @Test
    fun `resolves free input to an Xtream account or an M3U URL`() {
        // A get.php URL with username and password becomes an Xtream account at scheme, host and
        // port only.
        assertEquals(
            PlaylistSource.Xtream(XtreamCredentials("http://host:8080", "u", "p")),
            PlaylistSource.resolve("host:8080/get.php?username=u&password=p&type=m3u_plus"),
        )
        assertEquals(PlaylistSource.M3u("http://cdn.tv/list.m3u"), PlaylistSource.resolve(" cdn.tv/list.m3u "))
        // "localhost" is accepted without a dot, while "nothost" is rejected.
        assertEquals(PlaylistSource.M3u("http://localhost/a"), PlaylistSource.resolve("localhost/a"))
        assertNull(PlaylistSource.resolve("nothost"))
        assertNull(PlaylistSource.resolve("ftp://cdn.tv/list.m3u"))
    }

    @Test
    fun `builds an Xtream source from the form fields`() {
        // The path is dropped and the username and password are trimmed.
        assertEquals(
            XtreamCredentials("http://host:8080", "u", "p"),
            PlaylistSource.fromFields("host:8080/player_api.php", " u ", "p ")!!.credentials,
        )
        // A blank password makes the fields unusable.
        assertNull(PlaylistSource.fromFields("host:8080", "u", " "))
        assertNull(PlaylistSource.fromFields("nothost", "u", "p"))
        // Port 99999 is out of range, so there is no source.
        assertNull(PlaylistSource.fromFields("http://host:99999", "u", "p"))
    }

    @Test
    fun `recognises playlist file URLs`() {
        // The extension check ignores case, query and fragment.
        assertTrue(PlaylistSource.looksLikePlaylistFile("http://cdn.tv/List.M3U8?token=1#x"))
        // ".m3u" inside the query does not count as a file extension.
        assertEquals(false, PlaylistSource.looksLikePlaylistFile("http://cdn.tv/get.php?type=.m3u"))
    }
}
