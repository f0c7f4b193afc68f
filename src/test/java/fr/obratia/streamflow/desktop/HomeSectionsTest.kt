/*
 * Checks HomeSections, which builds the home screen's filter chips and a flat list of HomeItem
 * headers, carousels, rows and messages from channels, categories, favourites and recents. build
 * takes the active filter id and a search query. With FILTER_ALL and a blank query it lays out
 * favourites, recents and each category. A query or a chip collapses the list into one titled
 * section.
 */
package fr.obratia.streamflow.desktop

import fr.obratia.streamflow.core.model.Category
import fr.obratia.streamflow.core.model.Channel
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class HomeSectionsTest {
    /**
     * Id and name are both the given name, and number is set so that search by number can be
     * tested.
     */
    private fun channel(name: String, category: String, number: Int) =
        Channel(name, name, "http://s/$name", null, category, number = number)

    private val tf1 = channel("TF1", "Info", 1)
    private val bbc = channel("BBC", "UK", 21)
    private val lci = channel("LCI", "Info", 0)
    private val channels = listOf(tf1, bbc, lci)
    /**
     * Vide has no channels, and the list order differs from the channel order, so the tests show
     * that ordering follows this list.
     */
    private val categories = listOf(Category(null, "UK", 1), Category(null, "Vide", 0), Category(null, "Info", 2))

    @Test
    fun `offers Tout, favourites when there are any, then each category`() {
        assertEquals(
            listOf("__all__", "__favorites__", "UK", "Vide", "Info"),
            HomeSections.filters(categories, hasFavorites = true).map { it.id },
        )
        // Without favourites, the favourites chip is left out.
        assertEquals(listOf("Tout", "UK"), HomeSections.filters(categories.take(1), false).map { it.label })
    }

    @Test
    fun `browses favourites, recents and categories in category order`() {
        // A whitespace-only query counts as no search. Récentes has no subtitle, and the empty
        // Vide category gets no header.
        val items = HomeSections.build(channels, categories, listOf(bbc), listOf(lci), HomeSections.FILTER_ALL, "  ")
        assertEquals(
            listOf(
                HomeItem.Header("★ Favoris", "1 chaîne"),
                HomeItem.Carousel("favorites", listOf(bbc)),
                HomeItem.Header("Récentes", null),
                HomeItem.Carousel("recent", listOf(lci)),
                HomeItem.Header("UK", "1 chaîne"),
                HomeItem.Row(bbc),
                HomeItem.Header("Info", "2 chaînes"),
                HomeItem.Row(tf1),
                HomeItem.Row(lci),
            ),
            items,
        )
        // With no channels there is only a message, even though categories exist.
        assertEquals(
            listOf(HomeItem.Message("Aucune chaîne disponible")),
            HomeSections.build(emptyList(), categories, emptyList(), emptyList(), HomeSections.FILTER_ALL, ""),
        )
    }

    @Test
    fun `collapses a search or a chip into one titled section`() {
        fun build(filter: String, query: String) =
            HomeSections.build(channels, categories, listOf(bbc), emptyList(), filter, query)

        // The query is trimmed, and 2 matches only BBC, through its number 21.
        assertEquals(
            listOf(HomeItem.Header("Résultats", "1 chaîne"), HomeItem.Row(bbc)),
            build(HomeSections.FILTER_ALL, " 2"),
        )
        assertEquals(listOf(HomeItem.Header("Info", "2 chaînes"), HomeItem.Row(tf1), HomeItem.Row(lci)), build("Info", ""))
        // Only the header is checked: its count covers all three channels, though none is in Vide.
        assertEquals(listOf("Vide", "3 chaînes"), build("Vide", "").first().let { listOf((it as HomeItem.Header).title, it.subtitle) })
        // The search runs inside favourites. TF1 is not a favourite, so the count shows 0 in the
        // plural form and is followed by a no-result message.
        assertEquals(
            listOf(HomeItem.Header("★ Favoris", "0 chaînes"), HomeItem.Message("Aucun résultat")),
            build(HomeSections.FILTER_FAVORITES, "tf1"),
        )
    }
}
