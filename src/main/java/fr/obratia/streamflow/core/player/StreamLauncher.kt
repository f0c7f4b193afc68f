package fr.obratia.streamflow.core.player

import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.net.URI

/**
 * Plays a stream URL with whatever media player the host already has,
 * rather than embedding one: hand the URL to `mpv`, `vlc`, or `ffplay`
 * when one of them is on `PATH`, and otherwise to the desktop handler
 * through `java.awt.Desktop`.
 *
 * Both dependencies that could fail on a given machine (`PATH` lookup and
 * process spawning) are injectable lambdas, so the fallback chain can be
 * exercised without a real `mpv` binary or a real desktop session.
 */
object StreamLauncher {

    /** One candidate player: which executable to look for, how to call it. */
    data class Player(
        val executable: String,
        val displayName: String,
        val buildArgs: (streamUrl: String, title: String?) -> List<String>,
    )

    sealed interface Result {
        /** A player was found on `PATH` and its process was spawned. */
        data class LaunchedPlayer(val player: Player, val command: List<String>) : Result

        /** No player could be started; the URL was handed to whatever the
         *  OS has registered for it (`Desktop.browse`). */
        data object HandedToDesktop : Result

        /** No stream URL, or no player and no desktop handler either
         *  (headless, or browsing unsupported or failing) — the caller
         *  should surface [message] plainly. */
        data class Unsupported(val message: String, val streamUrl: String) : Result
    }

    /**
     * List order is priority: launch tries mpv, then VLC, then ffplay, and stops at the first that
     * spawns.
     */
    val PLAYERS: List<Player> = listOf(
        Player("mpv", "mpv") { url, title ->
            buildList {
                add("--force-window=yes")
                if (title != null) add("--force-media-title=$title")
                // The "--" ends mpv's option parsing, so a URL beginning with "-" is played rather
                // than read as a flag.
                add("--")
                add(url)
            }
        },
        Player("vlc", "VLC") { url, title ->
            buildList {
                add("--play-and-exit")
                if (title != null) {
                    add("--meta-title")
                    add(title)
                }
                // As for mpv, "--" keeps a URL beginning with "-" from being read as an option.
                add("--")
                add(url)
            }
        },
        Player("ffplay", "ffplay") { url, title ->
            buildList {
                add("-autoexit")
                if (title != null) {
                    add("-window_title")
                    add(title)
                }
                add("--")
                add(url)
            }
        },
    )

    /**
     * Plays [streamUrl] in the first available [PLAYERS] candidate,
     * falling back to [browse] (the desktop URL handler) when none of
     * them could be started, then to [Result.Unsupported] when even that
     * isn't available — so the UI still has something to show.
     */
    fun launch(
        streamUrl: String,
        title: String? = null,
        findExecutable: (String) -> String? = { PathLookup.find(it) },
        spawn: (List<String>) -> Unit = ::startProcess,
        browse: (String) -> Boolean = ::browseWithDesktop,
    ): Result {
        // Blank URLs stop here, before any player is looked up or the desktop is asked.
        if (streamUrl.isBlank()) {
            return Result.Unsupported("This channel has no stream URL.", streamUrl)
        }
        val failures = mutableListOf<String>()
        for (player in PLAYERS) {
            // A player missing from PATH is skipped without recording a failure, so an empty
            // failures list means none was found at all.
            val executablePath = findExecutable(player.executable) ?: continue
            // The command starts with the resolved path rather than the bare name, so spawning
            // does not search PATH again.
            val command = listOf(executablePath) + player.buildArgs(streamUrl, title)
            try {
                spawn(command)
                return Result.LaunchedPlayer(player, command)
            } catch (e: Exception) {
                failures += "${player.displayName}: ${e.message ?: e.toString()}"
            }
        }
        // A throwing browse, such as a malformed URL rejected by URI, still ends in Unsupported,
        // with its message added to the failures.
        return try {
            if (browse(streamUrl)) {
                Result.HandedToDesktop
            } else {
                Result.Unsupported(noPlayerMessage(failures), streamUrl)
            }
        } catch (e: Exception) {
            Result.Unsupported(noPlayerMessage(failures + (e.message ?: e.toString())), streamUrl)
        }
    }

    private fun noPlayerMessage(failures: List<String>): String {
        val prefix = if (failures.isEmpty()) {
            "No media player found on PATH (looked for ${PLAYERS.joinToString(", ") { it.executable }})."
        } else {
            "Could not start a player (${failures.joinToString("; ")})."
        }
        return "$prefix Install mpv or VLC to play streams in place, or copy the URL into the player of your choice."
    }

    /**
     * Output is discarded so an unread pipe can never fill and stall the player; start() returns
     * without waiting for it to exit.
     */
    private fun startProcess(command: List<String>) {
        ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    private fun browseWithDesktop(url: String): Boolean {
        // Headlessness is checked first because Desktop.getDesktop throws in a headless
        // environment.
        if (GraphicsEnvironment.isHeadless()) return false
        if (!Desktop.isDesktopSupported()) return false
        val desktop = Desktop.getDesktop()
        if (!desktop.isSupported(Desktop.Action.BROWSE)) return false
        desktop.browse(URI(url))
        return true
    }
}
