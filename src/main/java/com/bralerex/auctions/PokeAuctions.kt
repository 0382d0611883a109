/*
 * Entry point that wires the auction mod into the Fabric lifecycle and keeps its shared services
 * in companion fields that other code reads through PokeAuctions. onInitialize records which
 * optional mods are loaded, loads the config and registers the commands. The database, auction
 * manager and economy handler are only created once SERVER_STARTED fires. Reading any of those
 * lateinit fields earlier throws UninitializedPropertyAccessException. On SERVER_STOPPING the
 * manager is shut down before the database is closed, the reverse of the order they are created
 * in.
 */
package com.bralerex.auctions

import com.bralerex.auctions.command.AuctionCommands
import com.bralerex.auctions.config.AuctionConfig
import com.bralerex.auctions.data.AuctionDatabase
import com.bralerex.auctions.data.AuctionManager
import com.bralerex.auctions.economy.EconomyHandler
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.server.MinecraftServer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PokeAuctions : ModInitializer {

    companion object {
        const val MOD_ID = "pokegold-auctions"
        val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)

        lateinit var server: MinecraftServer
        lateinit var config: AuctionConfig
        lateinit var database: AuctionDatabase
        lateinit var auctionManager: AuctionManager

        // Economy handler, created when the server starts
        lateinit var economy: EconomyHandler
        
        /**
         * These flags are false until onInitialize sets them, which happens before any server
         * start event, so code running after startup sees the detected values.
         */
        var hasCobblemon = false
        var hasUltraEconomy = false
        var hasImpactor = false
    }

    override fun onInitialize() {
        LOGGER.info("PokeGold Auctions initializing...")

        // Check for other mods
        hasCobblemon = FabricLoader.getInstance().isModLoaded("cobblemon")
        hasUltraEconomy = FabricLoader.getInstance().isModLoaded("ultraeconomy")
        hasImpactor = FabricLoader.getInstance().isModLoaded("impactor")

        LOGGER.info("Cobblemon detected: $hasCobblemon")
        LOGGER.info("UltraEconomy detected: $hasUltraEconomy")
        LOGGER.info("Impactor detected: $hasImpactor")

        // Load config
        config = AuctionConfig.load()

        // Register commands
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            AuctionCommands.register(dispatcher)
        }

        // Register server lifecycle events
        ServerLifecycleEvents.SERVER_STARTED.register { serverInstance ->
            server = serverInstance
            // The database is built and initialized before the AuctionManager is created and calls
            // loadAuctions.
            database = AuctionDatabase()
            database.initialize()

            auctionManager = AuctionManager()
            auctionManager.loadAuctions()

            // Initialize economy
            economy = EconomyHandler.create()

            LOGGER.info("PokeGold Auctions started!")
        }

        // Relies on SERVER_STARTED having already set database and auctionManager, since they are
        // lateinit. Shutting the manager down ends its expiry thread, which would keep the JVM alive.
        ServerLifecycleEvents.SERVER_STOPPING.register { _ ->
            auctionManager.shutdown()
            // The database is closed only after auctionManager.shutdown has returned.
            database.close()
            LOGGER.info("PokeGold Auctions stopped!")
        }
    }
}
