/*
 * Runs a Swing window that switches between a connection form and a channel screen through one
 * CardLayout. At start a stored profile fills the form and calls connect(), which turns the fields
 * into a PlaylistSource, loads it in a coroutine, saves the profile, cleans category names and
 * shows the channel screen. refresh() rebuilds the filter chips and the list from the loaded
 * channels, categories, favourites, recents, the chosen filter and the search text. It runs after
 * each load, search edit, chip click, favourite toggle and play. A click is mapped from its pixel
 * offset inside a cell to a star, row or card, so the renderer and click() must use the same
 * STAR_WIDTH and CARD_WIDTH.
 */
package fr.obratia.streamflow.desktop

import fr.obratia.streamflow.core.catalog.CategoryNames
import fr.obratia.streamflow.core.catalog.ChannelCatalog
import fr.obratia.streamflow.core.model.Category
import fr.obratia.streamflow.core.model.Channel
import fr.obratia.streamflow.core.model.LoadKind
import fr.obratia.streamflow.core.model.Playlist
import fr.obratia.streamflow.core.net.LoadProgress
import fr.obratia.streamflow.core.net.OkHttpFetcher
import fr.obratia.streamflow.core.net.PlaylistLoader
import fr.obratia.streamflow.core.net.PlaylistSource
import fr.obratia.streamflow.core.player.StreamLauncher
import fr.obratia.streamflow.core.store.Profile
import fr.obratia.streamflow.core.store.ProfileStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * The StreamFlow window: a connection form, then the channel screen built by [HomeSections].
 * Favourites and recents live in memory for the session.
 */
class StreamFlowWindow(private val store: ProfileStore = ProfileStore()) : JFrame("StreamFlow") {
    /**
     * Scope of the load coroutines; MainScope runs them on Dispatchers.Main, which is where the
     * status and list writes inside connect() happen.
     */
    private val scope = MainScope()
    /**
     * The load in progress. connect() and disconnect() cancel it first, so a newer load is not
     * overwritten by an older one that finishes later.
     */
    private var loading: Job? = null

    /**
     * Holds the two cards named FORM and CHANNELS; screens is the panel it switches.
     */
    private val cards = CardLayout()
    private val screens = JPanel(cards)
    /**
     * One status line below both screens; a single space keeps its height when there is no
     * message.
     */
    private val status = JLabel(" ")

    private val addressField = JTextField(32)
    private val usernameField = JTextField(16)
    private val passwordField = JPasswordField(16)

    private val chips = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))
    private val searchField = JTextField(20)
    private val list = JList<HomeItem>()

    /**
     * Channels of the last successful load, with their category names already cleaned; categories
     * is derived from this list.
     */
    private var channels = emptyList<Channel>()
    private var categories = emptyList<Category>()
    /**
     * Session only, kept in insertion order; membership uses Channel equality.
     */
    private val favorites = mutableListOf<Channel>()
    /**
     * Most recent first: play() moves a channel to index 0.
     */
    private val recents = mutableListOf<Channel>()
    /**
     * Id of the selected chip; refresh() resets it to FILTER_ALL when no chip has that id any
     * more.
     */
    private var filter = HomeSections.FILTER_ALL
    /**
     * Load result text; play() puts it in front of each playback message.
     */
    private var summary = ""

    /**
     * Both cards are added before a stored profile is loaded, because a successful connect() shows
     * CHANNELS.
     */
    init {
        defaultCloseOperation = EXIT_ON_CLOSE
        screens.add(formScreen(), FORM)
        screens.add(channelScreen(), CHANNELS)
        add(screens, BorderLayout.CENTER)
        status.border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
        add(status, BorderLayout.SOUTH)
        size = Dimension(900, 650)
        setLocationRelativeTo(null)

        // Fields are filled before connect() because connect() reads the source from them, not
        // from the profile.
        store.load()?.let { profile ->
            addressField.text = profile.url
            usernameField.text = profile.username.orEmpty()
            passwordField.text = profile.password.orEmpty()
            connect()
        }
    }

    /**
     * Builds the form as a two-column grid: label in column 0, field in column 1.
     */
    private fun formScreen(): JPanel {
        val form = JPanel(GridBagLayout())
        val c = GridBagConstraints().apply { insets = Insets(4, 4, 4, 4); anchor = GridBagConstraints.WEST }
        fun line(label: String, field: Component) {
            // gridy starts at GridBagConstraints.RELATIVE (-1), so the first line lands on row 0
            // and the button on row 3.
            c.gridy++
            c.gridx = 0
            form.add(JLabel(label), c)
            c.gridx = 1
            form.add(field, c)
        }
        line("Adresse (serveur ou liste M3U)", addressField)
        line("Identifiant (facultatif)", usernameField)
        line("Mot de passe (facultatif)", passwordField)
        // The button, Enter in the address field and Enter in the password field all call
        // connect(); Enter in the username field does not.
        val connectButton = JButton("Se connecter").apply { addActionListener { connect() } }
        addressField.addActionListener { connect() }
        passwordField.addActionListener { connect() }
        line("", connectButton)
        return form
    }

    /**
     * Builds the channel screen: search bar and chips on top, the list below.
     */
    private fun channelScreen(): JPanel {
        // Every edit of the search text refreshes the list, including the clearing done by
        // connect().
        searchField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = refresh()
            override fun removeUpdate(e: DocumentEvent) = refresh()
            override fun changedUpdate(e: DocumentEvent) = refresh()
        })
        val disconnect = JButton("Se déconnecter").apply { addActionListener { disconnect() } }
        val bar = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(JLabel("Rechercher"))
            add(searchField)
            add(disconnect)
        }
        val top = JPanel(BorderLayout()).apply {
            add(bar, BorderLayout.NORTH)
            // The chips stay on one row and scroll sideways instead of wrapping.
            add(JScrollPane(chips, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED))
        }
        list.cellRenderer = HomeItemRenderer()
        // Clicks are handled here rather than through selection, so that the x offset inside a
        // cell can tell the star from the row.
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = click(e)
        })
        return JPanel(BorderLayout()).apply {
            add(top, BorderLayout.NORTH)
            add(JScrollPane(list), BorderLayout.CENTER)
        }
    }

    /** Resolves the form into a source and loads it, reporting each step on the status line. */
    private fun connect() {
        // Raw field text is passed on; sourceFor and PlaylistSource deal with trimming and blanks.
        val address = addressField.text
        val username = usernameField.text
        val password = String(passwordField.password)
        val source = sourceFor(address, username, password)
        // An unusable form only sets a message; a load that is already running keeps going.
        if (source == null) {
            status.text = "Adresse ou identifiants inutilisables."
            return
        }
        loading?.cancel()
        loading = scope.launch {
            try {
                // Each progress step from the loader replaces the status text.
                val playlist = PlaylistLoader(OkHttpFetcher()).load(source) { status.text = describe(it) }
                // The profile is saved only after a load succeeds; a blank username or password is
                // stored as null.
                store.save(Profile(address, username.ifBlank { null }, password.ifBlank { null }))
                // Categories are derived after cleaning, so chip labels match the cleaned names on
                // the channels.
                channels = withCleanCategoryNames(playlist)
                categories = ChannelCatalog.categoriesOf(channels)
                val via = if (playlist.loadedVia == LoadKind.XTREAM_API) "API Xtream" else "liste M3U"
                summary = "Chargée via $via : ${channels.size} chaînes"
                status.text = summary
                // A new load starts unfiltered; clearing the search fires the document listener,
                // and the explicit refresh() then shows the new data.
                filter = HomeSections.FILTER_ALL
                searchField.text = ""
                refresh()
                cards.show(screens, CHANNELS)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other error leaves the current screen as it is; the exception itself is
                // shown when it has no message.
                status.text = "Échec du chargement : ${e.message ?: e}"
            }
        }
    }

    /**
     * Forgets the stored profile and returns to the form. Loaded channels, favourites and the
     * field text stay in memory.
     */
    private fun disconnect() {
        loading?.cancel()
        store.clear()
        status.text = "Connexion oubliée."
        cards.show(screens, FORM)
    }

    /** Rebuilds the chips and the list from the current filter, search, favourites and recents. */
    private fun refresh() {
        // The favourites chip is offered only while favourites exist, so removing the last
        // favourite can remove the selected filter.
        val filters = HomeSections.filters(categories, favorites.isNotEmpty())
        if (filters.none { it.id == filter }) filter = HomeSections.FILTER_ALL
        // Chips are rebuilt on every refresh; the ButtonGroup keeps only one selected, and each
        // closure captures its own filter id.
        chips.removeAll()
        val group = ButtonGroup()
        for (f in filters) {
            val chip = JToggleButton(f.label, f.id == filter)
            chip.addActionListener {
                filter = f.id
                refresh()
            }
            group.add(chip)
            chips.add(chip)
        }
        // Needed after removeAll and add so Swing lays out and paints the new chips.
        chips.revalidate()
        chips.repaint()
        // The list content depends only on these inputs, so any change to them must be followed by
        // refresh().
        val items = HomeSections.build(channels, categories, favorites, recents, filter, searchField.text)
        list.setListData(items.toTypedArray())
    }

    /** Plays the channel under the mouse, or toggles its favourite when the star is clicked. */
    private fun click(e: MouseEvent) {
        // locationToIndex gives -1 for an empty list and otherwise the nearest cell, even below
        // the last one, hence the bounds check next.
        val index = list.locationToIndex(e.point).takeIf { it >= 0 } ?: return
        val bounds = list.getCellBounds(index, index)
        if (!bounds.contains(e.point)) return
        // Offset from the cell's left edge, compared with the widths the renderer uses.
        val x = e.x - bounds.x
        // Example: a click at x = 320 in a carousel picks card 320 / 150 = 2, the third; getOrNull
        // ignores clicks past the last card. Headers and messages do nothing.
        when (val item = list.model.getElementAt(index)) {
            is HomeItem.Row ->
                if (x < STAR_WIDTH) toggleFavorite(item.channel) else play(item.channel)
            is HomeItem.Carousel -> item.channels.getOrNull(x / CARD_WIDTH)?.let { play(it) }
            else -> {}
        }
    }

    private fun toggleFavorite(channel: Channel) {
        // remove() returns false when the channel was not a favourite, so one call both adds and
        // removes.
        if (!favorites.remove(channel)) favorites.add(channel)
        refresh()
    }

    private fun play(channel: Channel) {
        // The launcher picks the player; its result only chooses the message.
        val text = when (val result = StreamLauncher.launch(channel.streamUrl, channel.name)) {
            is StreamLauncher.Result.LaunchedPlayer -> "Lecture de « ${channel.name} » dans ${result.player.displayName}"
            StreamLauncher.Result.HandedToDesktop -> "« ${channel.name} » confiée au lecteur du système"
            is StreamLauncher.Result.Unsupported -> {
                // A read-only field lets the user copy the stream URL from the dialog.
                val url = JTextField(result.streamUrl).apply { isEditable = false }
                JOptionPane.showMessageDialog(this, arrayOf(result.message, url), "Lecture impossible", JOptionPane.WARNING_MESSAGE)
                "Lecture impossible : ${channel.name}"
            }
        }
        status.text = "$summary · $text"
        // Remove before adding so a replayed channel moves to the front instead of appearing
        // twice.
        recents.remove(channel)
        recents.add(0, channel)
        refresh()
    }

    /** Draws every [HomeItem]: headers, carousels of cards, channel rows with their star, messages. */
    private inner class HomeItemRenderer : ListCellRenderer<HomeItem> {
        /**
         * Builds a new component for every cell, so each cell's height follows its own preferred
         * size.
         */
        override fun getListCellRendererComponent(
            list: JList<out HomeItem>,
            value: HomeItem,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean,
        ): Component = when (value) {
            is HomeItem.Header -> JPanel(FlowLayout(FlowLayout.LEFT, 8, 6)).apply {
                // Header title one point size larger than the list font, and bold.
                add(JLabel(value.title).apply { font = font.deriveFont(Font.BOLD, font.size2D + 2) })
                value.subtitle?.let { add(JLabel(it).apply { foreground = Color.GRAY }) }
            }
            is HomeItem.Carousel -> JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                // FlowLayout gaps are 0, so card i covers x from i × 150 to (i + 1) × 150, the
                // range click() divides by.
                for (channel in value.channels) {
                    add(JLabel(channel.name, JLabel.CENTER).apply {
                        preferredSize = Dimension(CARD_WIDTH, 48)
                        border = BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(2, 2, 2, 2),
                            BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                        )
                    })
                }
            }
            is HomeItem.Row -> JPanel(BorderLayout()).apply {
                // Only rows show selection; headers, carousels and messages ignore it.
                background = if (isSelected) list.selectionBackground else list.background
                // The star reflects favourites at paint time, which is why toggleFavorite() calls
                // refresh().
                val star = if (value.channel in favorites) "★" else "☆"
                // The star column is STAR_WIDTH wide, matching the x < STAR_WIDTH test in click().
                add(JLabel(star, JLabel.CENTER).apply { preferredSize = Dimension(STAR_WIDTH, 24) }, BorderLayout.WEST)
                // A number of 0 or below is hidden; number 5 shows as "5  TF1".
                val number = value.channel.number.takeIf { it > 0 }?.let { "$it  " }.orEmpty()
                add(JLabel(number + value.channel.name), BorderLayout.CENTER)
            }
            is HomeItem.Message -> JLabel(value.text).apply {
                border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
                foreground = Color.GRAY
            }
        }
    }

    /**
     * Card names and the pixel widths shared by the renderer and click().
     */
    companion object {
        private const val FORM = "form"
        private const val CHANNELS = "channels"
        private const val STAR_WIDTH = 32
        private const val CARD_WIDTH = 150

        /**
         * The source for the form: with no username and password, a playlist file URL is loaded
         * as M3U and any other address is resolved; otherwise the fields make an Xtream account.
         * Null when the address or the credentials are not usable.
         */
        fun sourceFor(address: String, username: String, password: String): PlaylistSource? =
            if (username.isBlank() && password.isBlank()) {
                // Without credentials, a playlist file URL is taken as a trimmed M3U URL, even if
                // resolve() would read it differently.
                if (PlaylistSource.looksLikePlaylistFile(address)) PlaylistSource.M3u(address.trim())
                else PlaylistSource.resolve(address)
            } else {
                PlaylistSource.fromFields(address, username, password)
            }

        /** The channels of [playlist], their category names cleaned of the country tags found among them. */
        fun withCleanCategoryNames(playlist: Playlist): List<Channel> {
            // Tags are collected from every category name of the playlist and then removed from
            // each channel's category name; with tags {"fr"}, "FR | SPORTS 01" becomes "SPORTS
            // 01".
            val peel = playlist.categories.flatMap { CategoryNames.countryTags(it.name) }.toSet()
            return playlist.channels.map { it.copy(categoryName = CategoryNames.clean(it.categoryName, peel)) }
        }

        /** The status line text for one step of a load. */
        fun describe(progress: LoadProgress): String = when (progress) {
            // Maps each LoadProgress case to French status text; the when covers every case
            // listed.
            LoadProgress.Connecting -> "Connexion…"
            is LoadProgress.CategoriesLoaded -> "${progress.count} catégories"
            LoadProgress.DownloadingChannels -> "Téléchargement des chaînes…"
            is LoadProgress.FallingBackToM3u -> "API indisponible (${progress.reason}), bascule sur la liste M3U…"
            is LoadProgress.Finished -> "${progress.channelCount} chaînes"
        }
    }
}
