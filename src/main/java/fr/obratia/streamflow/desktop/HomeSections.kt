package fr.obratia.streamflow.desktop

import fr.obratia.streamflow.core.catalog.ChannelCatalog
import fr.obratia.streamflow.core.model.Category
import fr.obratia.streamflow.core.model.Channel

/**
 * Builds the flat list of [HomeItem]s for the channel screen.
 *
 * When no search is typed and nothing is filtered, the list is normal browsing rather than a flat "all channels" list: a
 * "Favoris" carousel, a "Récentes" carousel, then one header per category with that category's channel rows. With a
 * search or an explicit category filter, it collapses to a single result section instead.
 */
object HomeSections {
    /** Sentinel filter id for the "Tout" (no category filter) chip. */
    const val FILTER_ALL = "__all__"

    /** Sentinel filter id for the favorites-only chip. */
    const val FILTER_FAVORITES = "__favorites__"

    /** Carousel id for the favorites row in browse mode. */
    const val CAROUSEL_FAVORITES = "favorites"

    /** Carousel id for the recently watched row in browse mode. */
    const val CAROUSEL_RECENT = "recent"

    /** A category filter chip: [id] is the selection key, [label] the chip text. */
    data class Filter(val id: String, val label: String)

    /** The category chips for the filter bar, in the given order; the favorites chip only when [hasFavorites]. */
    fun filters(
        categories: List<Category>,
        hasFavorites: Boolean,
    ): List<Filter> =
        buildList {
            add(Filter(FILTER_ALL, "Tout"))
            if (hasFavorites) add(Filter(FILTER_FAVORITES, "★ Favoris"))
            // A category chip's id is its name, which filteredSection compares against
            // categoryName.
            for (category in categories) add(Filter(category.name, category.name))
        }

    /**
     * The flat section for the current [filter], narrowed by [query]. Filtered mode emits one titled section; browse
     * mode (no query, no filter) emits a favorites carousel, a recents carousel, then per-category sections.
     */
    fun build(
        channels: List<Channel>,
        categories: List<Category>,
        favorites: List<Channel>,
        recents: List<Channel>,
        filter: String,
        query: String,
    ): List<HomeItem> {
        val needle = query.trim()
        // A whitespace-only query counts as empty and still browses, while any chip other than
        // Tout leaves browse mode even with no query.
        val browse = needle.isEmpty() && filter == FILTER_ALL
        return if (browse) {
            browseSections(channels, categories, favorites, recents)
        } else {
            filteredSection(channels, favorites, filter, needle)
        }
    }

    /**
     * One flat section for the selected [filter], narrowed by [query]: favorites-only when that chip is active, otherwise
     * the category (or all channels when no channel belongs to that category). Titled after the filter.
     */
    private fun filteredSection(
        channels: List<Channel>,
        favorites: List<Channel>,
        filter: String,
        query: String,
    ): List<HomeItem> {
        // An unknown category, or one with no channels, falls back to every channel, yet the title
        // still names the filter.
        val scope =
            when {
                filter == FILTER_FAVORITES -> favorites
                filter == FILTER_ALL -> channels
                else -> channels.filter { it.categoryName == filter }.ifEmpty { channels }
            }
        // The query arrives already trimmed by build.
        val picked = if (query.isEmpty()) scope else scope.filter { matches(it, query) }
        val title =
            when (filter) {
                FILTER_FAVORITES -> "★ Favoris"
                FILTER_ALL -> "Résultats"
                else -> filter
            }
        return buildList {
            // The header always comes first, so an empty result still reads "0 chaînes" above the
            // message.
            add(HomeItem.Header(title, count(picked.size)))
            if (picked.isEmpty()) {
                add(HomeItem.Message(if (query.isEmpty()) "Aucune chaîne disponible" else "Aucun résultat"))
            } else {
                for (channel in picked) add(HomeItem.Row(channel))
            }
        }
    }

    /** "N chaînes" sublabel for a section header. */
    private fun count(size: Int): String = if (size == 1) "1 chaîne" else "$size chaînes"

    /** Catalog match, or a positive channel number that starts with the trimmed query. */
    private fun matches(
        channel: Channel,
        query: String,
    ): Boolean =
        ChannelCatalog.matches(channel, query) ||
            (channel.number > 0 && channel.number.toString().startsWith(query.trim()))

    private fun browseSections(
        channels: List<Channel>,
        categories: List<Category>,
        favorites: List<Channel>,
        recents: List<Channel>,
    ): List<HomeItem> =
        buildList {
            if (favorites.isNotEmpty()) {
                add(HomeItem.Header("★ Favoris", count(favorites.size)))
                add(HomeItem.Carousel(CAROUSEL_FAVORITES, favorites))
            }
            if (recents.isNotEmpty()) {
                add(HomeItem.Header("Récentes", null))
                add(HomeItem.Carousel(CAROUSEL_RECENT, recents))
            }
            // Section order follows categories, not channels. A channel whose categoryName matches
            // no category name never shows in browse mode. Rows keep their order from channels.
            val byCategory = channels.groupBy { it.categoryName }
            for (category in categories) {
                val rows = byCategory[category.name].orEmpty()
                // Categories without channels get no header at all.
                if (rows.isEmpty()) continue
                add(HomeItem.Header(category.name, count(rows.size)))
                for (channel in rows) add(HomeItem.Row(channel))
            }
            // isEmpty checks the list being built, so this fires only with no favorites, no
            // recents and no category rows.
            if (isEmpty()) add(HomeItem.Message("Aucune chaîne disponible"))
        }
}
