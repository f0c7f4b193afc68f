/*
 * Checks ProfileStore against a real file in a temporary directory: save and load round trips,
 * owner-only permissions, rejection of a profile with a blank url, and repeated clearing. It also
 * checks configDir, which picks the configuration directory from the OS name, an environment
 * lookup and a home path.
 */
package fr.obratia.streamflow.core.store

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProfileStoreTest {
    @Test
    fun `saves, loads and clears the profile`(@TempDir dir: File) {
        // The conf directory does not exist yet, so saving has to create it.
        val file = File(dir, "conf/profile.properties")
        val store = ProfileStore(file)
        assertNull(store.load())

        store.save(Profile("http://host:8080", "u", "p"))
        assertEquals(Profile("http://host:8080", "u", "p"), store.load())
        // The saved file is readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())))

        // A profile with only a URL loads back equal.
        store.save(Profile("http://cdn.tv/list.m3u"))
        assertEquals(Profile("http://cdn.tv/list.m3u"), store.load())

        // A file with an empty url loads as no profile.
        file.writeText("url=\nusername=u\n")
        assertNull(store.load())

        store.clear()
        // Clearing twice, the second time with no file, does not throw.
        store.clear()
        assertNull(store.load())
    }

    @Test
    fun `picks the config directory per OS`() {
        // XDG_CONFIG_HOME is blank, so the Linux case below falls back to the home directory.
        val env = mapOf("APPDATA" to "C:\\AppData", "XDG_CONFIG_HOME" to " ")
        assertEquals(File("C:\\AppData", "StreamFlow"), ProfileStore.configDir("Windows 10", env::get, "/h"))
        // Without APPDATA, Windows uses the home path.
        assertEquals(File("/h", "StreamFlow"), ProfileStore.configDir("Windows 10", { null }, "/h"))
        assertEquals(File("/h/Library/Application Support/StreamFlow"), ProfileStore.configDir("Mac OS X", env::get, "/h"))
        // A blank XDG_CONFIG_HOME gives ~/.config/streamflow.
        assertEquals(File("/h/.config/streamflow"), ProfileStore.configDir("Linux", env::get, "/h"))
        // A set XDG_CONFIG_HOME replaces ~/.config.
        assertEquals(File("/x/streamflow"), ProfileStore.configDir("Linux", { "/x" }, "/h"))
    }
}
