package fr.obratia.streamflow.core.store

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.Properties

/**
 * Persists the [Profile] to a single `profile.properties` file in the per-OS user config
 * directory.
 */
class ProfileStore(private val file: File = defaultFile()) {

    fun load(): Profile? {
        if (!file.isFile) return null
        return try {
            val props = Properties()
            file.inputStream().use { props.load(it) }
            // A missing or blank url means there is no usable profile. Blank username or password
            // values load as null, so an empty string never comes back as a credential.
            val url = props.getProperty(KEY_URL)?.takeIf { it.isNotBlank() } ?: return null
            Profile(
                url = url,
                username = props.getProperty(KEY_USERNAME)?.takeIf { it.isNotBlank() },
                password = props.getProperty(KEY_PASSWORD)?.takeIf { it.isNotBlank() },
            )
        } catch (_: Exception) {
            null // a corrupt file must not crash the app
        }
    }

    fun save(profile: Profile) {
        try {
            // The mkdirs result is ignored. If the directory cannot be created, the write below
            // throws and the catch drops the save silently.
            file.parentFile?.mkdirs()
            val props = Properties().apply {
                setProperty(KEY_URL, profile.url)
                profile.username?.let { setProperty(KEY_USERNAME, it) }
                profile.password?.let { setProperty(KEY_PASSWORD, it) }
            }
            // This rewrites the whole file. Null username or password keys are left out, so
            // clearing a field removes it from disk.
            file.outputStream().use { props.store(it, "StreamFlow saved connection") }
            // This runs only after the write succeeds. A write failure jumps to the catch and
            // skips it.
            restrictToOwner(file)
        } catch (_: Exception) {
            // Persistence is best-effort.
        }
    }

    fun clear() {
        try {
            // A missing file makes delete return false rather than throw, so clearing twice is
            // harmless.
            file.delete()
        } catch (_: Exception) {
            // best-effort
        }
    }

    /** Restrict the credentials file to the owner where the filesystem supports POSIX modes. */
    private fun restrictToOwner(target: File) {
        try {
            val views = target.toPath().fileSystem.supportedFileAttributeViews()
            if ("posix" in views) {
                Files.setPosixFilePermissions(
                    target.toPath(),
                    setOf(
                        PosixFilePermission.OWNER_READ,
                        PosixFilePermission.OWNER_WRITE,
                    ),
                )
            }
        } catch (_: Exception) {
            // best-effort hardening (Windows/no-POSIX filesystems)
        }
    }

    companion object {
        const val FILE_NAME = "profile.properties"

        private const val KEY_URL = "url"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"

        /**
         * OS-appropriate per-user config directory. Parameterised so the OS name, environment
         * and home directory can be supplied by the caller.
         */
        fun configDir(
            osName: String = System.getProperty("os.name").orEmpty(),
            env: (String) -> String? = System::getenv,
            userHome: String = System.getProperty("user.home").orEmpty(),
        ): File = when {
            osName.startsWith("Windows", ignoreCase = true) -> {
                // A blank APPDATA counts as unset and falls back to the user home directory.
                val appData = env("APPDATA")?.takeIf { it.isNotBlank() }
                File(appData ?: userHome, "StreamFlow")
            }
            osName.startsWith("Mac", ignoreCase = true) ->
                File(userHome, "Library/Application Support/StreamFlow")
            else -> { // Linux and other unixes: honour XDG_CONFIG_HOME
                val xdg = env("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }
                // For example, with no XDG_CONFIG_HOME and home /home/a, this gives
                // /home/a/.config/streamflow.
                File(xdg ?: File(userHome, ".config").path, "streamflow")
            }
        }

        fun defaultFile(): File = File(configDir(), FILE_NAME)
    }
}
