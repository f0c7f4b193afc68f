package fr.obratia.streamflow.core.player

import java.io.File

/** Finds an executable in the directories of `PATH`, the way a shell would. */
object PathLookup {

    /**
     * Absolute path of the first regular, executable file named [executable] (on Windows also
     * `executable.exe`) in the directories of [path], or null when there is none. [path] and
     * [osName] default to this process's environment, so a caller may supply its own.
     */
    fun find(
        executable: String,
        path: String? = System.getenv("PATH"),
        osName: String = System.getProperty("os.name").orEmpty(),
    ): String? {
        val names = if (osName.startsWith("Windows", ignoreCase = true)) {
            listOf(executable, "$executable.exe")
        } else {
            listOf(executable)
        }
        return path.orEmpty()
            .split(File.pathSeparatorChar)
            .filter { it.isNotBlank() }
            .flatMap { dir -> names.map { File(dir, it) } }
            .firstOrNull { it.isFile && it.canExecute() }
            ?.absolutePath
    }
}
