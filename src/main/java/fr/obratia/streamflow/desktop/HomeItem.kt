/*
 * Four kinds of home list entry, which HomeSections emits in display order.
 */
package fr.obratia.streamflow.desktop

import fr.obratia.streamflow.core.model.Channel

/** One line of the home channel list. */
sealed class HomeItem {
    /**
     * Subtitle is a channel count, or null for the recents header.
     */
    data class Header(val title: String, val subtitle: String?) : HomeItem()
    /**
     * Key is CAROUSEL_FAVORITES or CAROUSEL_RECENT.
     */
    data class Carousel(val key: String, val channels: List<Channel>) : HomeItem()
    data class Row(val channel: Channel) : HomeItem()
    data class Message(val text: String) : HomeItem()
}
