/*
 * Tests trades through the menus and the manager directly. The first test buys a Buy It Now
 * listing through the /auction alias and checks both balances. The second runs two bids and a
 * buyout, checking the minimum next bid, the refund of the outbid player and the tax on the
 * seller. The third checks the seller-only rules, then cancels a listing from My Listings, which
 * returns the item and refunds the bidder.
 */
package com.bralerex.auctions

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class TradeTest : ServerTest() {
    @Test
    fun `Buy It Now is browsed through an alias and bought from the detail menu`() {
        start()
        run("give eli diamond_sword", "money eli 100", "money fox 150", "eli /ah sell 100")
        // 100 less the 2% listing fee of 2.
        assertEquals(98.0, balance("eli"))
        assertEquals("minecraft:air", hand("eli"))

        run("fox /auction")
        assertTrue("0: Diamond Sword | Merchant: eli | Price: \$100.0" in menu("fox"))
        run("click fox 0", "click fox 29")
        assertEquals(50.0, balance("fox"))
        // 98 plus the 100 price less 5% tax, 95, gives 193.
        assertEquals(193.0, balance("eli"))
        assertEquals("minecraft:diamond_sword", hand("fox"))
        assertEquals("fox bought your Diamond Sword for \$100.0!", said("eli"))
        assertTrue(PokeAuctions.auctionManager.getActiveAuctions().isEmpty())
    }

    @Test
    fun `bids refund the outbid bidder, and a buyout refunds the last one and pays the seller less tax`() {
        start()
        // A BID listing starting at 100 with a buyout of 300; its fee of 2% is taken on the
        // starting price, leaving gia 8.
        run("give gia totem_of_undying", "money gia 10", "gia /auctionhouse bid 100 6h 300", "money hal 120", "money ivy 400")
        val auction = listing("gia")
        val manager = PokeAuctions.auctionManager
        assertEquals("You cannot bid on your own auction", manager.placeBid(auction, player("gia"), 100.0).exceptionOrNull()?.message)
        assertEquals("You don't have enough coins", manager.placeBid(auction, player("joy"), 100.0).exceptionOrNull()?.message)

        run("hal /ah", "click hal 0", "click hal 28")
        assertEquals(20.0, balance("hal"))
        // After one bid of 100, the minimum next bid is 100 + 1.
        assertEquals("Minimum bid is \$101.0", manager.placeBid(auction, player("ivy"), 100.5).exceptionOrNull()?.message)
        run("ivy /ah", "click ivy 0", "click ivy 28")
        assertEquals(120.0, balance("hal"))
        assertEquals("You were outbid on Totem Of Undying! Your \$100.0 has been refunded.", said("hal"))
        // Both bids are stored, the outbid one included.
        assertEquals(2, PokeAuctions.database.getAuctionById(auction.id)!!.bids.size)

        // hal holds 120 after the refund, short of the 300 buyout.
        assertEquals("You don't have enough coins", manager.buyNow(auction, player("hal")).exceptionOrNull()?.message)
        run("money joy 300", "joy /ah", "click joy 0", "click joy 30")
        assertEquals(0.0, balance("joy"))
        assertEquals(400.0, balance("ivy"))
        // 8 left after the fee, plus 300 less 5% tax, which is 285.
        assertEquals(8.0 + 285.0, balance("gia"))
        assertEquals("minecraft:totem_of_undying", hand("joy"))
    }

    @Test
    fun `a listing is cancelled from the own listings menu and its bidder refunded`() {
        start()
        // kai pays a fee of 1, and lea's click places the minimum bid of 50.
        run("give kai saddle", "money kai 10", "kai /ah bid 50 1h", "money lea 50", "lea /ah", "click lea 0", "click lea 28")
        val auction = listing("kai")
        val manager = PokeAuctions.auctionManager
        assertEquals("You cannot buy your own item", manager.buyNow(auction, player("kai")).exceptionOrNull()?.message)
        assertEquals("You can only cancel your own auctions", manager.cancelAuction(auction, player("lea")).exceptionOrNull()?.message)

        run("kai /ah selling")
        assertTrue("0: Saddle | Merchant: kai | Current Bid: \$50.0" in menu("kai"))
        // Slot 30 of the detail menu cancels; the saddle returns to kai's hand and lea gets the 50
        // back.
        run("click kai 0", "click kai 30")
        assertEquals("minecraft:saddle", hand("kai"))
        assertEquals(50.0, balance("lea"))
        assertNull(manager.getAuction(auction.id))
    }
}
