/*
 * Checks that M3uParser pairs each #EXTINF header with the next URL line and reads its attributes.
 * The fixture also holds a VOD group, an empty group, an option line and a blank line before a
 * URL, a repeated URL, a URL with no header and a header with no name. Only two channels survive
 * by default; a third appears when VOD is kept.
 */
package fr.obratia.streamflow.core.m3u

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class M3uParserTest {
    /**
     * "Doublon" reuses the first URL, the orphan URL has no header and the last header has an
     * empty name, so none of the three is expected.
     */
    private val text = """
        #EXTM3U
        #EXTINF:-1 tvg-id="tf1.fr" tvg-logo="http://l/tf1.png" tvg-chno="1" group-title="FR | INFO",Info, TF1
        http://s/1.ts
        #EXTINF:-1 group-title="Movies HD",Film
        http://s/2.ts
        #EXTINF:-1 group-title="",Sans groupe
        #EXTVLCOPT:http-user-agent=x

        http://s/3.ts
        #EXTINF:-1 group-title="Sport",Doublon
        http://s/1.ts
        http://s/orphan.ts
        #EXTINF:-1 group-title="Sport",
        http://s/4.ts
    """.trimIndent()

    @Test
    fun `pairs headers with URLs, drops VOD and repeated URLs`() {
        val channels = M3uParser.parse(text)
        // The name is taken after the last comma, so "Info, TF1" gives "TF1".
        assertEquals(listOf("TF1", "Sans groupe"), channels.map { it.name })
        val tf1 = channels[0]
        assertEquals("FR | INFO", tf1.categoryName)
        assertEquals("http://l/tf1.png", tf1.logoUrl)
        assertEquals("tf1.fr", tf1.epgChannelId)
        assertEquals(1, tf1.number)
        assertEquals(32, tf1.id.length)
        // An empty group-title gets the fallback category name.
        assertEquals("Uncategorised", channels[1].categoryName)
        assertEquals(0, channels[1].number)

        // The InputStream overload with excludeVod = false also keeps "Film" from the "Movies HD"
        // group.
        val withVod = M3uParser.parse(text.byteInputStream(), excludeVod = false)
        assertEquals(listOf("TF1", "Film", "Sans groupe"), withVod.map { it.name })
    }
}
