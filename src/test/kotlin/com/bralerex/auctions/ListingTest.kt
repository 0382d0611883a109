/*
 * Tests listing rules, Pokemon details and the browse menu through commands run as players. The
 * first test sends bad sell and bid commands and checks each refusal message and that the item is
 * still held, then fills the listing cap. The second reads the Pokemon fields stored from a
 * Cobblemon item and searches by species, item id and item name. The third raises the cap by
 * rewriting the config and reloading it, lists 46 items, and walks both pages of the browse menu.
 */
package com.bralerex.auctions

import com.bralerex.auctions.client.AuctionClient
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ListingTest : ServerTest() {
    @Test
    fun `sell and bid refuse bad listings and leave the item in hand`() {
        start()
        run("bea /ah sell 5")
        assertEquals("Hold an item in your main hand to sell it!", said("bea"))
        run("give bea emerald")
        // Each command is refused with its own message before the emerald leaves the hand.
        mapOf(
            "bea /ah bid 10 2h" to "Invalid duration! Use: 1h, 6h, 12h, 24h, or 72h",
            "bea /ah bid 10 1h 10" to "Buyout price must be higher than starting price!",
            "bea /ah sell 0.5" to "Price must be at least \$1.0",
            "bea /ah sell 2000000" to "Price cannot exceed \$1000000.0",
            "bea /ah sell 50" to "You don't have enough coins to pay the listing fee (\$1.0)",
        ).forEach { (line, message) ->
            run(line)
            assertEquals(message, said("bea"))
        }
        assertEquals("minecraft:emerald", hand("bea"))

        run("money bea 100")
        // Each listing at 50 costs a 2% fee of 1, so ten listings take 100 down to 90.
        repeat(10) { run("give bea emerald", "bea /ah sell 50") }
        assertEquals(90.0, balance("bea"))
        run("give bea emerald", "bea /ah sell 50")
        // The eleventh listing is refused before any fee is charged, so the balance stays 90.
        assertEquals("You have reached the maximum number of listings (10)", said("bea"))
        assertEquals(90.0, balance("bea"))
    }

    @Test
    fun `Pokemon fields are read with Cobblemon, and search matches species, id and name`() {
        start("cobblemon,impactor")
        run(
            "money cal 100",
            "give cal cobblemon:pokemon_item 1 {PTI_NBT:{Species:\"cobblemon:pikachu\",Level:12,Shiny:1b,Nature:\"cobblemon:timid\",Ability:{AbilityName:\"static\"}}}",
            "cal /ah sell 10", "give cal golden_apple", "cal /ah sell 20",
        )
        val pokemon = PokeAuctions.auctionManager.getActiveAuctions().first { it.itemId == "cobblemon:pokemon_item" }
        assertEquals(
            listOf("pikachu", 12, true, "timid", "static"),
            listOf(pokemon.pokemonSpecies, pokemon.pokemonLevel, pokemon.pokemonShiny, pokemon.pokemonNature, pokemon.pokemonAbility),
        )

        // Upper case still matches "pikachu", since the search ignores case.
        run("cal /ah search PIKA")
        assertTrue(AuctionClient.isSearchGui(player("cal").gui!!.title.string))
        assertTrue("0: Pokemon Item" in menu("cal") && "Golden Apple" !in menu("cal"))
        // golden_apple matches only the item id, while "golden apple" in the next search matches
        // the item name.
        run("cal /ah search golden_apple")
        assertTrue("0: Golden Apple" in menu("cal") && "Pokemon" !in menu("cal"))
        run("cal /ah search golden apple")
        assertTrue("0: Golden Apple" in menu("cal"))
        run("cal /ah search zzz")
        assertTrue("No auctions match \"zzz\"" in menu("cal"))
    }

    @Test
    fun `browse pages past 45 listings, newest first`() {
        start()
        // Raises the cap from 10 so all 46 listings fit; the reload below needs op.
        Files.writeString(dir.resolve("config/pokegold-auctions.json"), """{"maxListingsPerPlayer": 50}""")
        run("op dot", "dot /ah reload", "money dot 100")
        repeat(46) { run("give dot item_$it", "dot /ah sell 10") }
        run("dot /ah")
        // Newest first: item 45 takes slot 0 and item 1 slot 44, leaving item 0 for page 2. With
        // 46 entries there are 2 pages, and the first has no previous-page button.
        assertTrue("0: Item 45 |" in menu("dot") && "44: Item 1 |" in menu("dot"))
        assertTrue("53: Page 2 »" in menu("dot") && "45: " !in menu("dot"))
        run("click dot 53")
        assertTrue("0: Item 0 |" in menu("dot") && "1: " !in menu("dot"))
        assertTrue("45: « Page 1" in menu("dot") && "53: " !in menu("dot"))
        run("click dot 0")
        assertTrue(menu("dot").startsWith("== ⚡ Buy Now - Item 0 =="))
    }
}
