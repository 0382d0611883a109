// Stand-in for Fabric API's server start and stop events.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

/**
 * Fabric API also has starting, stopped and reload events here; this stub keeps only these two.
 */
object ServerLifecycleEvents {
    fun interface ServerStarted { fun onServerStarted(server: MinecraftServer) }
    fun interface ServerStopping { fun onServerStopping(server: MinecraftServer) }

    val SERVER_STARTED = Event<ServerStarted> { all -> ServerStarted { s -> all.forEach { it.onServerStarted(s) } } }
    val SERVER_STOPPING = Event<ServerStopping> { all -> ServerStopping { s -> all.forEach { it.onServerStopping(s) } } }
}
