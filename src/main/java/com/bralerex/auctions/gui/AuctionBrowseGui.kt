package com.bralerex.auctions.gui

import com.bralerex.auctions.PokeAuctions
import com.bralerex.auctions.client.AuctionClient
import net.minecraft.class_3222

/**
 * First step of the browsing flow: the active auctions, newest first. With a search query, only those
 * whose item name, item id or Pokemon species contains it (any case), under the search title tag.
 */
class AuctionBrowseGui(
    player: class_3222,
    private val searchQuery: String? = null,
) : AuctionListGui(
    player,
    if (searchQuery == null) "${AuctionClient.GUI_TAG}§6§l⚖ Auction House" else "${AuctionClient.SEARCH_TAG}§8: §f$searchQuery",
    if (searchQuery == null) "No active auctions" else "No auctions match \"$searchQuery\"",
) {
    init {
        refresh()
    }

    override fun entries() = PokeAuctions.auctionManager.getActiveAuctions()
        .filter { auction ->
            searchQuery == null || listOfNotNull(auction.itemName, auction.itemId, auction.pokemonSpecies)
                .any { it.contains(searchQuery, ignoreCase = true) }
        }
        .sortedByDescending { it.id }
        .map { auctionEntry(it) }
}
