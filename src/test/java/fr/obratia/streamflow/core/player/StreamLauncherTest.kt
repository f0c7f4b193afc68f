/*
 * Tests StreamLauncher with injected lookup, spawn and browse functions, so no real process or
 * browser starts. Players are tried in order mpv, VLC, ffplay; a spawn failure moves on to the
 * next, then to the desktop, then to Unsupported with the collected reasons. It also checks
 * PathLookup on real temporary files.
 */
package fr.obratia.streamflow.core.player

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StreamLauncherTest {
    private val url = "http://host/live/u/p/1.ts"

    @Test
    fun `launches the first player found on PATH`() {
        // Records each spawned command instead of running it.
        val spawned = mutableListOf<List<String>>()
        val result = StreamLauncher.launch(
            url,
            "TF1",
            findExecutable = { if (it == "vlc") "/usr/bin/vlc" else null },
            spawn = { spawned += it },
            browse = { error("not reached") },
        )
        assertIs<StreamLauncher.Result.LaunchedPlayer>(result)
        // "--" comes before the URL so the URL is never read as an option.
        assertEquals(listOf("/usr/bin/vlc", "--play-and-exit", "--meta-title", "TF1", "--", url), spawned.single())

        // A playlist URL beginning with "-" must reach each player as media, not as an option.
        for (name in listOf("mpv", "vlc", "ffplay")) {
            // Makes exactly one player available per pass.
            val onlyThis: (String) -> String? = { if (it == name) "/bin/$it" else null }
            val dashed = StreamLauncher.launch("-version", null, onlyThis, {}, { false })
            val command = (dashed as StreamLauncher.Result.LaunchedPlayer).command
            assertEquals(listOf("--", "-version"), command.takeLast(2), name)
        }
    }

    @Test
    fun `moves on after a spawn failure, then to the desktop, then to Unsupported`() {
        val tried = mutableListOf<String>()
        // Records each attempted executable and fails only for mpv.
        val spawnFailsForMpv: (List<String>) -> Unit = {
            tried += it.first()
            if (it.first() == "/bin/mpv") throw IOException("denied")
        }
        // All three players are found; mpv fails to spawn, so VLC is used and ffplay is never
        // tried.
        val launched = StreamLauncher.launch(url, null, { "/bin/$it" }, spawnFailsForMpv, { false })
        assertEquals("VLC", (launched as StreamLauncher.Result.LaunchedPlayer).player.displayName)
        assertEquals(listOf("/bin/mpv", "/bin/vlc"), tried)

        // With no player found and browse returning true, the result is HandedToDesktop.
        assertEquals(StreamLauncher.Result.HandedToDesktop, StreamLauncher.launch(url, null, { null }, {}, { true }))

        // When every spawn fails, the message lists each player's error in try order.
        val failed = StreamLauncher.launch(url, null, { "/bin/$it" }, { throw IOException("denied") }, { false })
        assertIs<StreamLauncher.Result.Unsupported>(failed)
        assertTrue(failed.message.startsWith("Could not start a player (mpv: denied; VLC: denied; ffplay: denied)."))
        assertEquals(url, failed.streamUrl)

        // A browse exception ends as Unsupported and its message is included.
        val none = StreamLauncher.launch(url, null, { null }, {}, { throw IllegalArgumentException("bad URI") })
        assertTrue((none as StreamLauncher.Result.Unsupported).message.contains("bad URI"))
        // A blank URL gives Unsupported even though browse would succeed.
        assertIs<StreamLauncher.Result.Unsupported>(StreamLauncher.launch(" ", null, { error("no") }, {}, { true }))
    }

    @Test
    fun `PathLookup finds only regular executable files`(@TempDir dir: File) {
        val first = File(dir, "a").apply { mkdir() }
        val second = File(dir, "b").apply { mkdir() }
        // A non-executable mpv in the first directory is skipped for the executable one in the
        // second.
        File(first, "mpv").writeText("not executable")
        // A directory named vlc is not a regular file, so vlc is not found.
        File(first, "vlc").mkdir()
        val mpv = File(second, "mpv").apply { writeText("#!/bin/sh"); setExecutable(true) }
        val path = listOf(first, second).joinToString(File.pathSeparator)

        assertEquals(mpv.absolutePath, PathLookup.find("mpv", path, "Linux"))
        assertNull(PathLookup.find("vlc", path, "Linux"))
        val exe = File(first, "ffplay.exe").apply { writeText("MZ"); setExecutable(true) }
        // The .exe name is tried only when the OS name starts with "Windows".
        assertNull(PathLookup.find("ffplay", path, "Linux"))
        assertEquals(exe.absolutePath, PathLookup.find("ffplay", path, "Windows 11"))
    }
}
