package fr.obratia.streamflow.core.catalog

/**
 * Nettoie les noms de catégories IPTV ("FR | SPORTS 01" → "SPORTS 01") : retire les tags entre
 * crochets/parenthèses/barres en tête, les tags alphabétiques nus fournis par l'appelant, les
 * préfixes courts suivis d'un "|" et les éléments ornementaux en tête, sans toucher aux noms déjà
 * propres. Extrait aussi les codes pays portés par un nom brut.
 */
object CategoryNames {

    /** Codes pays reconnus comme tag dans les noms de catégories. */
    val COUNTRY_CODES = setOf(
        "FR", "FRA", "FRE", "BE", "CH", "CA", "LU", "MC", "QC", "UK", "GB", "US", "IE", "AU", "NZ",
        "DE", "AT", "NL", "ES", "PT", "IT", "GR", "TR", "MT", "CY", "PL", "CZ", "SK", "HU", "RO",
        "BG", "RS", "HR", "SI", "BA", "MK", "AL", "EX", "SE", "NO", "DK", "FI", "IS", "EE", "LV", "LT",
        "RU", "UA", "BY", "MD", "GE", "AM", "AZ",
        "AR", "BR", "MX", "CL", "CO", "PE", "VE", "UY", "PY", "BO", "EC", "DO", "PA", "CR",
        "IN", "PK", "BD", "CN", "JP", "KR", "TH", "VN", "PH", "ID", "MY", "SG", "LK", "NP",
        "IL", "SA", "AE", "QA", "KW", "BH", "OM", "YE", "JO", "LB", "SY", "IQ", "IR", "AF",
        "EG", "MA", "DZ", "TN", "LY", "SN", "CI", "ML", "CM", "GA", "CD", "CG", "ZA", "NG", "KE",
        "GH", "ET", "AO", "MZ", "TZ", "UG",
    )

    /** Code de 2-3 lettres précédé de "|", "[" ou "(" et suivi de "|", "]" ou ")". */
    private val REGEX_BRACKETED_TAG = Regex("""[|\[(]\s*([A-Za-z]{2,3})\s*(?=[|\])])""")

    /** Code de 2-3 lettres en tête suivi d'un séparateur ("|", ":", "-") ou d'un espace. */
    private val REGEX_LEADING_TAG = Regex("""^\s*([A-Za-z]{2,3})\s*(?:[|:\-]|\s)""")

    /* Tag de 2-3 lettres entre crochets, parenthèses ou barres en tête (ex. "[FR] ") : retiré
       sans condition. */
    private val REGEX_LEADING_BRACKETED_TAG = Regex("""^\s*[|\[(]\s*[A-Za-z]{2,3}\s*[|\])]\s*""")

    /* Tag purement alphabétique en tête (2-3 lettres) suivi de "|", ":", "-" puis d'un espace, ou
       d'un simple espace : retiré seulement s'il figure dans l'ensemble fourni par l'appelant. */
    private val REGEX_LEADING_BARE_TAG = Regex("""^\s*([A-Za-z]{2,3})\s*(?:[|:]\s*|-\s+|\s+)""")

    /* Préfixe court en tête (1-3 lettres, chiffres ou "+") suivi d'un "|" (ex. "03 |"). */
    private val REGEX_LEADING_SHORT_PREFIX = Regex("""^\s*[A-Za-z0-9+]{1,3}\s*\|\s*""")

    /* Éléments ornementaux en tête : espaces, puces, séparateurs et symboles décoratifs. */
    private val REGEX_LEADING_ORNAMENTS = Regex("""^[\s|:\-–—~»>*·•▪◆♦★☆✪✦❖=+#]+""")

    /** Pays portés par ce nom brut (tag entre délimiteurs, tag en tête ou nom réduit à un code). */
    fun countryTags(name: String): Set<String> {
        val tags = mutableSetOf<String>()
        // The lookahead leaves the closing delimiter unconsumed, so it can open the next match:
        // "|FR|UK| Sport" yields FR and UK.
        REGEX_BRACKETED_TAG.findAll(name).forEach { match ->
            val code = match.groupValues[1].uppercase()
            if (code in COUNTRY_CODES) tags.add(code)
        }
        // Only the start of the name is checked here, and any leading word that is a listed code
        // counts: "US Open" yields US.
        REGEX_LEADING_TAG.find(name)?.let { match ->
            val code = match.groupValues[1].uppercase()
            if (code in COUNTRY_CODES) tags.add(code)
        }
        // Nom qui EST juste un code pays (ex. "FR")
        val bare = name.trim().uppercase()
        // A name that is only a code also matches in lower case: " fr " yields FR.
        if (bare in COUNTRY_CODES) tags.add(bare)
        return tags
    }

    /** Nom nettoyé (sans préfixe ni éléments ornementaux en tête), ou le nom d'origine s'il deviendrait vide. */
    fun clean(name: String, peelBareTags: Set<String> = emptySet()): String {
        // Tags are compared in upper case, so the caller may pass "fr" or "FR".
        val peel = peelBareTags.map { it.uppercase() }.toSet()
        var cleaned = name.trim()
        // Each step only removes text, so the name never grows and the loop stops once a pass
        // changes nothing. "[FR] | SPORTS" loses "[FR] " and then "| " in one pass.
        while (true) {
            val before = cleaned
            // Répété jusqu'à stabilité, chaque passe retirant un niveau de préfixe.
            cleaned = REGEX_LEADING_BRACKETED_TAG.replace(cleaned, "")
            REGEX_LEADING_BARE_TAG.find(cleaned)?.let { match ->
                val code = match.groupValues[1].uppercase()
                // An unlisted leading word is kept. With {"FR"}, "FR: Films" becomes "Films", but
                // "TOP Films" is unchanged.
                if (code in peel) cleaned = cleaned.substring(match.value.length)
            }
            // "03 | Sport" becomes "Sport".
            cleaned = REGEX_LEADING_SHORT_PREFIX.replace(cleaned, "")
            cleaned = REGEX_LEADING_ORNAMENTS.replace(cleaned, "")
            if (cleaned == before || cleaned.isEmpty()) break
        }
        // If everything was stripped, the trimmed original is returned: "[FR]" stays "[FR]".
        return cleaned.trim().ifEmpty { name.trim() }
    }
}
