/*
 * Builds a single screen showing one auction to one player and turns button clicks into auction
 * actions. The constructor sets the title and calls refresh. Refresh fills every slot from the
 * Auction snapshot and the player's balance, and picks which buttons appear by ownership and
 * auction type. Each callback goes to buyNow, placeBid or cancelAuction, which pass the work to
 * PokeAuctions.auctionManager and then act on the Result. On success the item is given or stored
 * through PokeAuctions.database and the screen closes or is replaced. On failure the error text is
 * sent and the screen stays open.
 */
package com.bralerex.auctions.gui

import com.bralerex.auctions.PokeAuctions
import com.bralerex.auctions.data.Auction
import com.bralerex.auctions.data.AuctionType
import com.bralerex.auctions.util.ItemSerializer

import eu.pb4.sgui.api.elements.GuiElementBuilder
import eu.pb4.sgui.api.gui.SimpleGui

import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3417
import net.minecraft.class_3419
import net.minecraft.class_3917

/**
 * Second step of the browsing flow: shows full auction details + bid controls
 *
 * Features:
 * • Pokemon info display (species, level, nature, ability) if present
 * • Minimum bid button and custom bid hint
 * • Buyout button
 * • Cancel button (for auction owner)
 * • Back to browse
 */
class AuctionDetailGui(
    private val player: class_3222,
    private val auction: Auction,
) : SimpleGui(class_3917.field_18666, player, false) {

    /**
     * BIN listings get the Buy Now label and any other type the Auction label. refresh is private
     * and called only here, so the slots are filled once, when the GUI is built.
     */
    init {
        val typeStr = if (auction.auctionType == AuctionType.BIN) "§a⚡ Buy Now" else "§6⚔ Auction"
        title = class_2561.method_43470("§k§r${typeStr} §8- §f${auction.itemName}")
        refresh()
    }

    /**
     * Fills slots in layers, and each later setSlot replaces an earlier one: filler in 0 to 35,
     * border in 0 to 8 and 27 to 35, then item, price and buttons on top. Balance, time left and
     * minNextBid are read once here, so the display and the button states show the state at build
     * time and do not change while the GUI stays open.
     */
    private fun refresh() {
        val config = PokeAuctions.config

        // Fill background
        for (i in 0 until 36) {
            setSlot(i, GuiElementBuilder(class_1802.field_8157)
                .setName(class_2561.method_43470("§r"))
                .build()
            )
        }

        // Border top + bottom
        val border = GuiElementBuilder(class_1802.field_8879)
            .setName(class_2561.method_43470("§4§l═══════════"))
            .build()
        // The border covers the bottom row too. The action, back and close buttons set later take
        // slots 27 to 30 and 35 back from it.
        for (i in 0..8) setSlot(i, border)
        for (i in 27..35) setSlot(i, border)

        // === AUCTION ITEM DISPLAY (slot 13 - center top) ===
        val itemStack = ItemSerializer.deserialize(auction.itemStackNbt, player.method_56673())
        // The displayed stack is rebuilt from the stored NBT, with player.method_56673() as the
        // second argument. Its name is replaced by itemName, and the lore starts with the seller
        // and the formatted remaining time.
        val itemBuilder = GuiElementBuilder.from(itemStack)
        itemBuilder.setName(class_2561.method_43470("§f§l${auction.itemName}"))
        itemBuilder.addLoreLine(class_2561.method_43470("§8━━━━━━━━━━━━━━━"))
        itemBuilder.addLoreLine(class_2561.method_43470("§7Merchant: §f${auction.sellerName}"))
        itemBuilder.addLoreLine(class_2561.method_43470("§7Time Left: §e${auction.timeRemainingFormatted()}"))

        // Add Pokemon-specific info if present
        if (auction.pokemonSpecies != null) {
            // A blank line separates the Pokemon block. Shiny and level are printed whenever
            // species is non-null, while nature and ability are each left out on their own when
            // null.
            itemBuilder.addLoreLine(class_2561.method_43470(""))
            val shinyStr = if (auction.pokemonShiny) "§e★ " else ""
            itemBuilder.addLoreLine(class_2561.method_43470("$shinyStr§d${auction.pokemonSpecies} §bLv.${auction.pokemonLevel}"))
            if (auction.pokemonNature != null) {
                itemBuilder.addLoreLine(class_2561.method_43470("§7Nature: §e${auction.pokemonNature}"))
            }
            if (auction.pokemonAbility != null) {
                itemBuilder.addLoreLine(class_2561.method_43470("§7Ability: §6${auction.pokemonAbility}"))
            }
        }

        itemBuilder.addLoreLine(class_2561.method_43470("§8━━━━━━━━━━━━━━━"))
        setSlot(13, itemBuilder.build())

        // === PRICE INFO (slot 22) ===
        val priceBuilder = GuiElementBuilder(class_1802.field_8695)
        // BIN shows startingPrice as a fixed price. For other types, currentBid > 0 means bidding
        // has begun. For example, currentBid 50 shows Current Bid 50 with the bidder and
        // minNextBid, while currentBid 0 falls back to Starting Bid with startingPrice. Non-BIN
        // listings also show the total number of bids.
        if (auction.auctionType == AuctionType.BIN) {
            priceBuilder.setName(class_2561.method_43470("§6§l💰 Price: §a${config.currencySymbol}${auction.startingPrice}"))
        } else {
            if (auction.currentBid > 0) {
                priceBuilder.setName(class_2561.method_43470("§6§l💰 Current Bid: §e${config.currencySymbol}${auction.currentBid}"))
                priceBuilder.addLoreLine(class_2561.method_43470("§7By: §f${auction.currentBidderName}"))
                priceBuilder.addLoreLine(class_2561.method_43470("§7Min next bid: §e${config.currencySymbol}${auction.minNextBid}"))
            } else {
                priceBuilder.setName(class_2561.method_43470("§6§l💰 Starting Bid: §e${config.currencySymbol}${auction.startingPrice}"))
            }
            priceBuilder.addLoreLine(class_2561.method_43470(""))
            priceBuilder.addLoreLine(class_2561.method_43470("§8${auction.bids.size} total bids"))
        }
        setSlot(22, priceBuilder.build())

        // === ACTION BUTTONS (bottom row: slots 27-35) ===
        val isOwnAuction = auction.sellerUuid == player.method_5667()
        // Fetched once and shared by every affordability check below.
        val balance = PokeAuctions.economy.getBalance(player.method_5667())

        // Owners only get the cancel button in slot 30, so this screen offers them no bid or buy
        // control on their own listing.
        if (isOwnAuction) {
            // Cancel button for own auction
            setSlot(30, GuiElementBuilder(class_1802.field_8626)
                .setName(class_2561.method_43470("§c§l✖ Cancel Auction"))
                .addLoreLine(class_2561.method_43470("§7Revoke your listing and"))
                .addLoreLine(class_2561.method_43470("§7reclaim your item"))
                .addLoreLine(class_2561.method_43470(""))
                .addLoreLine(if (auction.currentBid > 0) {
                    // The warning appears only when a bid exists; otherwise a blank lore line
                    // takes its place.
                    class_2561.method_43470("§e⚠ Current bidder will be refunded")
                } else {
                    class_2561.method_43470("")
                })
                .setCallback { _, _, _ ->
                    playClick()
                    cancelAuction()
                }
                .build()
            )
        } else {
            if (auction.auctionType == AuctionType.BIN) {
                // Buy Now button
                val canAfford = balance >= auction.startingPrice
                // When balance is below startingPrice the button gets the grey name and the
                // insufficient line but no callback, so clicking it does nothing.
                setSlot(29, GuiElementBuilder(if (canAfford) class_1802.field_8733 else class_1802.field_8797)
                    .setName(class_2561.method_43470("${if (canAfford) "§a§l" else "§8§l"}⚡ Buy Now: ${config.currencySymbol}${auction.startingPrice}"))
                    .addLoreLine(class_2561.method_43470(""))
                    .addLoreLine(class_2561.method_43470("§7Your coffers: §f${config.currencySymbol}$balance"))
                    .also { builder ->
                        if (canAfford) {
                            builder.addLoreLine(class_2561.method_43470(""))
                            builder.addLoreLine(class_2561.method_43470("§a▸ Click to purchase!"))
                            builder.setCallback { _, _, _ ->
                                playClick()
                                buyNow()
                            }
                        } else {
                            builder.addLoreLine(class_2561.method_43470(""))
                            builder.addLoreLine(class_2561.method_43470("§c✖ Insufficient ${config.currencyName}!"))
                        }
                    }
                    .build()
                )
            } else {
                // minBid is captured at build time and passed unchanged to placeBid, so a click
                // bids exactly the amount shown. For example, balance 100 with minNextBid 120
                // leaves canBid false, and the button is greyed and has no callback.
                val minBid = auction.minNextBid

                // Minimum bid button
                val canBid = balance >= minBid
                setSlot(28, GuiElementBuilder(if (canBid) class_1802.field_8397 else class_1802.field_8713)
                    .setName(class_2561.method_43470("${if (canBid) "§e§l" else "§8§l"}⚔ Bid: ${config.currencySymbol}$minBid"))
                    .addLoreLine(class_2561.method_43470("§7Minimum bid amount"))
                    .addLoreLine(class_2561.method_43470(""))
                    .addLoreLine(class_2561.method_43470("§7Your coffers: §f${config.currencySymbol}$balance"))
                    .also { builder ->
                        if (canBid) {
                            builder.setCallback { _, _, _ ->
                                playClick()
                                placeBid(minBid)
                            }
                        }
                    }
                    .build()
                )

                // Custom bid hint → points to the bid command
                setSlot(29, GuiElementBuilder(class_1802.field_8448)
                    .setName(class_2561.method_43470("§e§l📜 Custom Bid"))
                    .addLoreLine(class_2561.method_43470("§7Close and use:"))
                    .addLoreLine(class_2561.method_43470("§b/ah bid ${auction.id} <amount>"))
                    .build()
                )

                // Buyout button (if set)
                if (auction.buyoutPrice != null) {
                    // A buyout click goes through the same buyNow path as a BIN purchase. The
                    // callback is attached only when balance covers buyoutPrice.
                    val canBuyout = balance >= auction.buyoutPrice
                    setSlot(30, GuiElementBuilder(if (canBuyout) class_1802.field_8733 else class_1802.field_8797)
                        .setName(class_2561.method_43470("${if (canBuyout) "§a§l" else "§8§l"}💎 Buyout: ${config.currencySymbol}${auction.buyoutPrice}"))
                        .addLoreLine(class_2561.method_43470("§7Instant royal purchase"))
                        .addLoreLine(class_2561.method_43470(""))
                        .addLoreLine(class_2561.method_43470("§7Your coffers: §f${config.currencySymbol}$balance"))
                        .also { builder ->
                            if (canBuyout) {
                                builder.setCallback { _, _, _ ->
                                    playClick()
                                    buyNow()
                                }
                            }
                        }
                        .build()
                    )
                }
            }
        }

        // Back button
        setSlot(27, GuiElementBuilder(class_1802.field_8236)
            .setName(class_2561.method_43470("§e§l« Return"))
            .addLoreLine(class_2561.method_43470("§7Back to the auction hall"))
            .setCallback { _, _, _ ->
                playClick()
                // This screen closes before the browse GUI is opened in its place.
                close()
                AuctionBrowseGui(player).open()
            }
            .build()
        )

        // Close button
        setSlot(35, GuiElementBuilder(class_1802.field_8594)
            .setName(class_2561.method_43470("§c§l✖ Leave"))
            .setCallback { _, _, _ ->
                playClick()
                // Only closes; no other screen is opened.
                close()
            }
            .build()
        )
    }

    /**
     * Called from both the BIN button and the buyout button. On success the returned stack is
     * added to the inventory unless method_7376 returns -1. In that case the auction's stored
     * itemStackNbt, not the returned stack, is saved as an expired entry with a reason, which the
     * message points to /ah expired. The confirmation quotes effectivePrice. On failure the error
     * message, or a generic text when it is null, is sent and the GUI remains open.
     */
    private fun buyNow() {
        val result = PokeAuctions.auctionManager.buyNow(auction, player)
        result.fold(
            onSuccess = { itemStack ->
                // Try to give item to player
                if (player.method_31548().method_7376() != -1) {
                    player.method_31548().method_7394(itemStack)
                    player.method_17356(class_3417.field_14709, class_3419.field_15250, 1f, 1f)
                    player.method_7353(class_2561.method_43470("§a⚡ Purchased §f${auction.itemName}§a for §f${PokeAuctions.config.currencySymbol}${auction.effectivePrice}§a!"), false)
                } else {
                    PokeAuctions.database.saveExpiredItem(
                        player.method_5667(), player.method_5477().string,
                        auction.itemStackNbt, auction.itemName, auction.itemCount,
                        auction.id, "Purchase - inventory full"
                    )
                    // The player is told where the item went, because it was not added to the
                    // inventory.
                    player.method_7353(class_2561.method_43470("§ePurchased! Item stored in §6/ah expired §e(inventory full)"), false)
                }
                close()
            },
            onFailure = { error ->
                player.method_7353(class_2561.method_43470("§c✖ ${error.message ?: "Purchase failed"}"), false)
            }
        )
    }

    /**
     * This instance holds the pre-bid snapshot, so after a successful bid it closes and a new
     * AuctionDetailGui is built from getAuction(auction.id). If getAuction returns null, no screen
     * is reopened. On failure only the message is sent.
     */
    private fun placeBid(amount: Double) {
        val result = PokeAuctions.auctionManager.placeBid(auction, player, amount)
        result.fold(
            onSuccess = {
                player.method_17356(class_3417.field_14627, class_3419.field_15250, 1f, 1f)
                player.method_7353(class_2561.method_43470("§6⚔ Bid placed: §e${PokeAuctions.config.currencySymbol}$amount §6on §f${auction.itemName}"), false)
                close()
                // Re-open with fresh data
                val updated = PokeAuctions.auctionManager.getAuction(auction.id)
                if (updated != null) {
                    // The new GUI recomputes minNextBid, current bid and affordability from the
                    // updated auction.
                    AuctionDetailGui(player, updated).open()
                }
            },
            onFailure = { error ->
                player.method_7353(class_2561.method_43470("§c✖ ${error.message ?: "Bid failed"}"), false)
            }
        )
    }

    /**
     * Uses the same delivery fallback as buyNow, saving the stored NBT with a cancel reason when
     * method_7376 returns -1. After success it returns to the browse view; a failure leaves this
     * GUI open with the error shown.
     */
    private fun cancelAuction() {
        val result = PokeAuctions.auctionManager.cancelAuction(auction, player)
        result.fold(
            onSuccess = { itemStack ->
                if (player.method_31548().method_7376() != -1) {
                    player.method_31548().method_7394(itemStack)
                    player.method_7353(class_2561.method_43470("§e⚠ Auction cancelled. Item returned to your inventory."), false)
                } else {
                    PokeAuctions.database.saveExpiredItem(
                        player.method_5667(), player.method_5477().string,
                        auction.itemStackNbt, auction.itemName, auction.itemCount,
                        auction.id, "Cancelled - inventory full"
                    )
                    player.method_7353(class_2561.method_43470("§eAuction cancelled. Item stored in §6/ah expired §e(inventory full)"), false)
                }
                close()
                AuctionBrowseGui(player).open()
            },
            onFailure = { error ->
                player.method_7353(class_2561.method_43470("§c✖ ${error.message ?: "Cancel failed"}"), false)
            }
        )
    }

    /**
     * Called first in every button callback, so the click sound plays even when the action that
     * follows fails. It plays at volume 0.5 and pitch 1.
     */
    private fun playClick() {
        player.method_17356(class_3417.field_15015.comp_349(), class_3419.field_15250, 0.5f, 1f)
    }
}
