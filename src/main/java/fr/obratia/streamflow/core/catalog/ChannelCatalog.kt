package fr.obratia.streamflow.core.catalog

import fr.obratia.streamflow.core.model.Category
import fr.obratia.streamflow.core.model.Channel
import java.text.Normalizer

/**
 * Opérations de catalogue purement en mémoire sur des collections de [Channel] : dérivation des
 * catégories, filtrage par catégorie et recherche tolérante aux accents/casse/ponctuation.
 */
object ChannelCatalog {

    /**
     * Catégories distinctes de [channels], avec leur nombre de chaînes, par ordre de première
     * apparition dans la liste. L'identifiant retenu est le premier non nul rencontré pour ce nom
     * (peut être `null` si la source ne fournit pas d'identifiant de catégorie).
     */
    fun categoriesOf(channels: List<Channel>): List<Category> {
        // LinkedHashMap keeps first-appearance order. Names are compared exactly, so "Sports" and
        // "SPORTS" are counted apart.
        val counts = LinkedHashMap<String, Int>()
        val ids = HashMap<String, String?>()
        for (channel in channels) {
            counts[channel.categoryName] = (counts[channel.categoryName] ?: 0) + 1
            // HashMap.putIfAbsent also replaces a null value, so a later non-null id wins over an
            // earlier null.
            ids.putIfAbsent(channel.categoryName, channel.categoryId)
        }
        return counts.map { (name, count) ->
            Category(
                id = ids[name],
                name = name,
                channelCount = count,
            )
        }
    }

    /** Sous-ensemble de [channels] correspondant à [query] et, optionnellement, à [categoryName]. */
    fun filter(channels: List<Channel>, query: String? = null, categoryName: String? = null): List<Channel> {
        // A query made only of punctuation, such as "--", normalizes to empty and filters nothing.
        val needle = normalize(query ?: "")
        // With no filter, the same list instance is returned.
        if (needle.isEmpty() && categoryName == null) return channels
        return channels.filter { channel ->
            (categoryName == null || channel.categoryName == categoryName) &&
                (needle.isEmpty() || matchesNormalized(channel, needle))
        }
    }

    /** Vrai si [channel] contient [query] dans son nom ou celui de sa catégorie (insensible aux accents et à la casse). */
    fun matches(channel: Channel, query: String): Boolean {
        val needle = normalize(query)
        return needle.isEmpty() || matchesNormalized(channel, needle)
    }

    private fun matchesNormalized(channel: Channel, needle: String): Boolean =
        normalize(channel.name).contains(needle) || normalize(channel.categoryName).contains(needle)

    private val NON_ALPHANUMERIC = Regex("[^\\p{L}\\p{N}]+")
    private val DIACRITICS = Regex("\\p{M}+")

    /**
     * Réduit [value] à une forme comparable : décomposition Unicode (`á` → `a` + accent combinant),
     * accents retirés, minuscules, puis tout caractère non alphanumérique écarté. `"BBC One"`,
     * `"bbc-one"` et `"BBC ONE"` se normalisent ainsi vers `"bbcone"`.
     */
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(DIACRITICS, "")
            .lowercase()
            .replace(NON_ALPHANUMERIC, "")
}
