/*
 * Checks how auctions that expired while the server was down are settled. The test lists a BIN
 * item with no bids and a BID item with one bid, stops the server, sets every expires_at to 0
 * directly in SQLite, and starts again. After the minute-long wait it runs one server tick, then
 * expects both listings gone, the seller paid and the winner holding the item. The unsold bread
 * must wait in the claim menu until an inventory slot is free.
 */
package com.bralerex.auctions

import net.minecraft.class_1799
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.sql.DriverManager

class ExpiryTest : ServerTest() {
    @Test
    fun `after a restart, expired auctions settle on the server thread within a minute and stored items are claimed`() {
        start()
        run("give max bread", "money max 10", "max /ah sell 10", "give max apple", "max /ah bid 20 1h")
        run("money ned 20", "ned /ah", "click ned 0", "click ned 28")
        val (bin, bid) = PokeAuctions.auctionManager.getAuctionsBySeller(player("max").method_5667()).sortedBy { it.id }
        run("stop")
        // Writes past the manager, so both listings are already expired when the next start loads
        // them.
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("config/pokegold-auctions.db")}").use {
            it.createStatement().executeUpdate("UPDATE auctions SET expires_at = 0")
        }

        start()
        val manager = PokeAuctions.auctionManager
        // Checks that ned's bid was stored and reloaded with the auction.
        assertEquals(listOf("ned"), manager.getAuction(bid.id)!!.bids.map { it.bidderName })
        player("ned")
        Thread.sleep(62_000)
        // The check is due, but inventories change only when the server thread runs its tasks.
        assertEquals("minecraft:air", hand("ned"))
        run("")
        assertNull(manager.getAuction(bin.id))
        assertNull(manager.getAuction(bid.id))
        // 10 less the 2% fees on 10 and 20 (0.2 + 0.4) is 9.4; the 20 bid less 5% tax adds 19.0.
        assertEquals(9.4 + 19.0, balance("max"), 1e-9)
        assertEquals("minecraft:apple", hand("ned"))
        assertEquals("You won Apple for \$20.0!", said("ned"))

        run("max /ah expired")
        assertTrue("0: Bread | Expired - no bids" in menu("max"))
        repeat(36) { run("give max dirt") }
        run("click max 0")
        assertEquals("✖ Your inventory is full!", said("max"))
        val slots = player("max").method_31548().slots
        // Empties one slot so the second claim has somewhere to go.
        slots[5] = class_1799.field_8037
        run("click max 0")
        assertEquals("minecraft:bread", slots[5].method_7909().toString())
        assertTrue(PokeAuctions.database.getExpiredItems(player("max").method_5667()).isEmpty())
        assertTrue("Nothing to claim" in menu("max"))
    }
}
