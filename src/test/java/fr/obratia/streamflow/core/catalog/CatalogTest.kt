/*
 * Tests ChannelCatalog's category derivation, search and category filter, and CategoryNames' tag
 * cleaning and detection on small fixed inputs. The four channels share two category names and mix
 * missing and present ids. This lets one fixture check category order, the first known id and
 * per-category counts.
 */
package fr.obratia.streamflow.core.catalog

import fr.obratia.streamflow.core.model.Category
import fr.obratia.streamflow.core.model.Channel
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class CatalogTest {
    /**
     * Uses the name as both id and name and builds a distinct URL from it.
     */
    private fun channel(name: String, category: String, categoryId: String? = null) =
        Channel(name, name, "http://s/$name", categoryId, category)

    /**
     * "Télé Matin" has no category id, so Info's id must come from "France Info"; UK's first id is
     * "9", not "10".
     */
    private val channels = listOf(
        channel("Télé Matin", "Info"),
        channel("BBC One", "UK", "9"),
        channel("France Info", "Info", "2"),
        channel("Sky", "UK", "10"),
    )

    @Test
    fun `derives categories in first-appearance order with the first known id`() {
        // Info comes before UK because it appears first, and each has 2 channels.
        assertEquals(
            listOf(Category("2", "Info", 2), Category("9", "UK", 2)),
            ChannelCatalog.categoriesOf(channels),
        )
    }

    @Test
    fun `filters by category and searches without accents, case or punctuation`() {
        // A query made only of spaces and punctuation returns the same list instance, not a copy.
        assertSame(channels, ChannelCatalog.filter(channels, " -- "))
        // "TELE-MATIN" matches "Télé Matin": accents, case and the hyphen are ignored.
        assertEquals(listOf("Télé Matin"), ChannelCatalog.filter(channels, "TELE-MATIN").map { it.name })
        // "uk" matches through the category name, since neither channel name contains it.
        assertEquals(listOf("BBC One", "Sky"), ChannelCatalog.filter(channels, "uk").map { it.name })
        // The third argument limits the search to the Info category, so "Télé Matin" does not
        // match "fra".
        assertEquals(listOf("France Info"), ChannelCatalog.filter(channels, "fra", "Info").map { it.name })
        assertTrue(ChannelCatalog.matches(channels[1], "bbc.one"))
    }

    @Test
    fun `cleans category names only of known tags and prefixes`() {
        // Tags match without regard to case, in either direction.
        assertEquals("SPORTS 01", CategoryNames.clean("FR | SPORTS 01", setOf("fr")))
        // Without a tag set, "FR:" is kept.
        assertEquals("FR: Films", CategoryNames.clean("FR: Films"))
        assertEquals("Films", CategoryNames.clean("fr: Films", setOf("FR")))
        assertEquals("NEWS", CategoryNames.clean("|UK| NEWS"))
        // Bracketed tag, star and number prefixes are all removed here with no tag set given.
        assertEquals("INFO", CategoryNames.clean("[BE] ★ 03 | INFO"))
        assertEquals("TOP Films", CategoryNames.clean("TOP Films", setOf("FR")))
        // A name made only of a tag is kept, trimmed.
        assertEquals("[FR]", CategoryNames.clean(" [FR] "))
    }

    @Test
    fun `finds country tags between delimiters, in front, or alone`() {
        assertEquals(setOf("FR", "UK"), CategoryNames.countryTags("|FR|UK| Sport"))
        assertEquals(setOf("US"), CategoryNames.countryTags("US Open"))
        assertEquals(setOf("FR"), CategoryNames.countryTags(" fr "))
        // "XX" is not taken as a country tag.
        assertEquals(emptySet(), CategoryNames.countryTags("[XX] Sport"))
    }
}
