package fr.obratia.streamflow.core.store

/**
 * Persisted connection settings for the app.
 */
data class Profile(
    val url: String,
    val username: String? = null,
    val password: String? = null,
)
