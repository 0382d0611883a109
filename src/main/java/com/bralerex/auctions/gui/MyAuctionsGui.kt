package com.bralerex.auctions.gui

import com.bralerex.auctions.PokeAuctions
import com.bralerex.auctions.client.AuctionClient
import net.minecraft.class_3222

/** The player's own active listings; a click opens the detail menu, where cancel is. */
class MyAuctionsGui(private val player: class_3222) :
    AuctionListGui(player, "${AuctionClient.GUI_TAG}§6§l📜 My Listings", "You have no active listings") {

    init {
        refresh()
    }

    override fun entries() = PokeAuctions.auctionManager.getAuctionsBySeller(player.method_5667())
        .sortedByDescending { it.id }
        .map { auctionEntry(it) }
}
