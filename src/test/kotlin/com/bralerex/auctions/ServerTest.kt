package com.bralerex.auctions

import net.minecraft.class_1268
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Starts the mod on the console server as the start does, in a fresh folder for each test. */
abstract class ServerTest {
    @TempDir
    lateinit var dir: Path
    lateinit var server: MinecraftServer

    /** mods as the start's --mods option takes them. */
    fun start(mods: String = "impactor", client: Boolean = false) {
        server = MinecraftServer(mods.split(',').toSet(), dir, client)
        server.start()
    }

    @AfterEach
    fun stop() {
        if (::server.isInitialized) server.run("stop")
    }

    fun run(vararg lines: String) = lines.forEach { server.run(it) }
    fun player(name: String) = server.player(name)
    fun balance(name: String) = PokeAuctions.economy.getBalance(player(name).method_5667())
    fun said(name: String) = player(name).messages.last()
    fun menu(name: String) = player(name).gui?.render() ?: ""
    fun hand(name: String) = player(name).method_5998(class_1268.field_5808).method_7909().toString()
    fun listing(name: String) = PokeAuctions.auctionManager.getAuctionsBySeller(player(name).method_5667()).single()
}
