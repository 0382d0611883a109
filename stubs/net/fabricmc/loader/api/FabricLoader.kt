// Stand-in for Fabric Loader: the console server sets which mods are loaded and the server folder.
package net.fabricmc.loader.api

import java.nio.file.Path

interface FabricLoader {
    fun isModLoaded(id: String): Boolean
    val configDir: Path

    companion object {
        var mods = setOf<String>()
        var gameDir: Path = Path.of("run")

        fun getInstance() = object : FabricLoader {
            override fun isModLoaded(id: String) = id in mods
            override val configDir: Path get() = gameDir.resolve("config")
        }
    }
}
