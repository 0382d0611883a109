// Stand-in for Fabric Loader's entrypoint interfaces and side marker.
package net.fabricmc.api

fun interface ModInitializer { fun onInitialize() }

fun interface ClientModInitializer { fun onInitializeClient() }

enum class EnvType { CLIENT, SERVER }

annotation class Environment(val value: EnvType)
