package fr.obratia.streamflow.core.net

import fr.obratia.streamflow.core.xtream.XtreamCredentials
import fr.obratia.streamflow.core.xtream.XtreamUrlParser

/**
 * Source de playlist : un compte Xtream ([Xtream]) ou une URL M3U/M3U8 directe ([M3u]).
 * Peut être résolue depuis une saisie libre ([resolve]) ou depuis le formulaire structuré
 * (URL serveur + identifiant + mot de passe) ([fromFields]).
 */
sealed interface PlaylistSource {
    /** Compte Xtream complet. */
    data class Xtream(val credentials: XtreamCredentials) : PlaylistSource
    /** Liste M3U/M3U8 servie directement. */
    data class M3u(val url: String) : PlaylistSource

    companion object {
        /**
         * Résout l'entrée utilisateur : identifiants Xtream complets → [Xtream], sinon URL M3U.
         * Retourne `null` si l'entrée n'est pas analysable ou si l'hôte n'est pas plausible.
         */
        fun resolve(input: String): PlaylistSource? {
            val parsed = XtreamUrlParser.parse(input) ?: return null
            if (!hasPlausibleHost(parsed.baseUrl)) return null
            // The `!!` below relies on `isComplete` guaranteeing that username and password are
            // non-null.
            if (parsed.isComplete) {
                return Xtream(
                    XtreamCredentials(
                        parsed.baseUrl,
                        parsed.username!!,
                        parsed.password!!,
                    ),
                )
            }
            // Pas d'identifiants Xtream : l'entrée, sans espaces et avec `http://` par défaut,
            // est traitée comme une URL M3U directe.
            val normalized = input.trim().replace(Regex("\\s"), "")
                .let { if (it.contains("://")) it else "http://$it" }
            return M3u(normalized)
        }

        /**
         * Construit une source Xtream depuis le formulaire structuré (URL serveur + identifiant +
         * mot de passe). Retourne `null` si des identifiants sont manquants ou si l'adresse
         * serveur n'est pas exploitable.
         */
        fun fromFields(baseUrl: String, username: String, password: String): Xtream? {
            val base = XtreamUrlParser.normalizeBaseUrl(baseUrl) ?: return null
            if (!hasPlausibleHost(base)) return null
            // Blank values are rejected before trimming, so the stored credentials are never
            // empty.
            if (username.isBlank() || password.isBlank()) return null
            return Xtream(
                XtreamCredentials(
                    base,
                    username.trim(),
                    password.trim(),
                ),
            )
        }

        /**
         * Vrai si l'URL vise une playlist directe (`.m3u` / `.m3u8`), requête et fragment ignorés.
         */
        fun looksLikePlaylistFile(url: String): Boolean {
            val lower = url.substringBefore('?').substringBefore('#').lowercase()
            return PLAYLIST_SUFFIXES.any { lower.endsWith(it) }
        }

        /**
         * Vérifie que l'hôte ressemble à une adresse de serveur : une IPv6 entre crochets,
         * un hôte avec port, un nom contenant un point, ou `localhost`.
         */
        private fun hasPlausibleHost(baseUrl: String): Boolean {
            val authority = baseUrl.substringAfter("://").substringBefore('/')
            return authority.startsWith("[") ||
                authority.contains(':') ||
                authority.contains('.') ||
                authority.equals("localhost", ignoreCase = true)
        }

        /** Suffixes traités comme une playlist M3U à télécharger directement. */
        private val PLAYLIST_SUFFIXES = listOf(".m3u", ".m3u8")
    }
}
