/*
 * Tests the start-up and the economy choice. The first test starts with Cobblemon and Impactor and
 * checks the written config and database files, the default config, the mod flags, the help
 * command and that the expiry threads end on stop. Another checks the client's title tags and
 * texture resources without starting a server. The reload test shows a non-op's reload is refused
 * and an op's reload applies the file. The last starts three times with different mods to follow
 * where money goes.
 */
package com.bralerex.auctions

import com.bralerex.auctions.client.AuctionClient
import com.bralerex.auctions.config.AuctionConfig
import com.kingpixel.ultraeconomy.api.UltraEconomyApi
import net.impactdev.impactor.api.economy.EconomyService
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files

class StartTest : ServerTest() {
    @Test
    fun `start loads config, database, mods and commands, and stop ends the expiry thread`() {
        start("cobblemon,impactor", client = true)
        assertTrue(Files.exists(dir.resolve("config/pokegold-auctions.json")))
        assertTrue(Files.exists(dir.resolve("config/pokegold-auctions.db")))
        // A freshly written config must equal the defaults.
        assertEquals(AuctionConfig(), PokeAuctions.config)
        assertTrue(PokeAuctions.hasCobblemon && PokeAuctions.hasImpactor && !PokeAuctions.hasUltraEconomy)

        run("ann /ah help")
        assertEquals("=== PokeGold Auctions Help ===", player("ann").messages.first())
        assertEquals("Max listings: 10", said("ann"))

        // Threads named "pool-" come from Executors' default thread factory; they must exist while
        // the server runs.
        val pools = Thread.getAllStackTraces().keys.filter { it.name.startsWith("pool-") && it.isAlive }
        assertFalse(pools.isEmpty())
        run("stop")
        // Waits up to 5 seconds for each one, then requires it to have ended.
        pools.forEach { it.join(5000); assertFalse(it.isAlive) }
    }

    @Test
    fun `client tells the mod's menus by title and has its textures`() {
        assertTrue(AuctionClient.isOurGui("${AuctionClient.GUI_TAG}Auction House"))
        assertFalse(AuctionClient.isSearchGui("${AuctionClient.GUI_TAG}Auction House"))
        assertTrue(AuctionClient.isSearchGui("${AuctionClient.SEARCH_TAG}: dia"))
        assertFalse(AuctionClient.isOurGui("Chest"))
        for (texture in listOf(AuctionClient.TEXTURE_6ROW, AuctionClient.TEXTURE_4ROW, AuctionClient.TEXTURE_SEARCH)) {
            assertNotNull(javaClass.getResource("/assets/${texture.namespace}/${texture.path}"), texture.toString())
        }
    }

    @Test
    fun `reload needs permission level 4`() {
        start()
        Files.writeString(dir.resolve("config/pokegold-auctions.json"), """{"maxListingsPerPlayer": 3}""")
        run("amy /ah reload")
        // The refused reload leaves the cap at its default of 10.
        assertEquals("Incorrect argument for command", said("amy"))
        assertEquals(10, PokeAuctions.config.maxListingsPerPlayer)
        run("op amy", "amy /ah reload")
        assertEquals("Config reloaded!", said("amy"))
        assertEquals(AuctionConfig(maxListingsPerPlayer = 3), PokeAuctions.config)
    }

    @Test
    fun `money goes through Impactor, else UltraEconomy, else nowhere`() {
        // With both mods loaded the money lands in Impactor's account.
        start("impactor,ultraeconomy")
        run("money ida 40")
        val uuid = player("ida").method_5667()
        assertEquals(40.0, EconomyService.instance().account(uuid).join().balance().toDouble())
        run("stop")

        start("ultraeconomy")
        run("money ida 15")
        assertEquals(15.0, UltraEconomyApi.getBalance(uuid, "dollars").toDouble())
        // A withdrawal above the balance of 15 fails and takes nothing.
        assertFalse(PokeAuctions.economy.withdraw(uuid, 16.0))
        assertEquals(15.0, balance("ida"))
        run("stop")

        // With no economy the money command adds nothing, so the fee of 2% of 5, which is 0.1,
        // cannot be paid and the dirt stays in hand.
        start("")
        run("money ida 10", "give ida dirt", "ida /ah sell 5")
        assertEquals(0.0, balance("ida"))
        assertEquals("You don't have enough coins to pay the listing fee (\$0.1)", said("ida"))
        assertEquals("minecraft:dirt", hand("ida"))
    }
}
