/*
 * Builds a paged six-row chest menu on sgui's SimpleGui: a subclass supplies entries(), and
 * refresh() lays the current page into slots 0 to 44 and the navigation row into 45 to 53. The
 * page index is kept in the instance, so the page buttons just move it and refresh again, while
 * the three menu buttons open a fresh menu that starts at page 0. refresh() calls the abstract
 * entries(), so this class's init must not call it: the subclass's fields are not set yet there.
 */
package com.bralerex.auctions.gui

import com.bralerex.auctions.PokeAuctions
import com.bralerex.auctions.data.Auction
import com.bralerex.auctions.data.AuctionType
import com.bralerex.auctions.util.ItemSerializer

import eu.pb4.sgui.api.elements.GuiElement
import eu.pb4.sgui.api.elements.GuiElementBuilder
import eu.pb4.sgui.api.gui.SimpleGui

import net.minecraft.class_1792
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3417
import net.minecraft.class_3419
import net.minecraft.class_3917

/**
 * The frame that the browse, listings and claims menus share: six rows, 45 entries a page, and the
 * bottom row for the pages (shown only when there is one), the three menus and close. Subclasses
 * call refresh() from their own init, once their fields are set.
 */
abstract class AuctionListGui(
    private val player: class_3222,
    title: String,
    private val emptyText: String,
) : SimpleGui(class_3917.field_17327, player, false) {

    /**
     * Zero-based; button labels show it one higher.
     */
    private var page = 0

    init {
        this.title = class_2561.method_43470(title)
    }

    /** The entries of this menu, read anew on each refresh. */
    protected abstract fun entries(): List<GuiElement>

    protected fun refresh() {
        val entries = entries()
        // Ceiling division by 45: 45 entries give 1 page, 46 give 2, and 0 give 0, which maxOf
        // raises to 1 so the empty text still shows.
        val pages = maxOf(1, (entries.size + 44) / 45)
        // Pulls the page back when entries shrink, e.g. claiming the only item on page 2 returns
        // to page 1 instead of showing an empty page.
        page = page.coerceAtMost(pages - 1)

        // Clears the whole entry area first, so a shorter page leaves no entries from the last
        // layout.
        for (i in 0 until 45) clearSlot(i)
        entries.drop(page * 45).take(45).forEachIndexed { i, entry -> setSlot(i, entry) }
        if (entries.isEmpty()) {
            // Slot 22 is the middle of the five entry rows (row 2, column 4).
            setSlot(22, GuiElementBuilder(class_1802.field_8788).setName(class_2561.method_43470("§7$emptyText")).build())
        }

        val filler = GuiElementBuilder(class_1802.field_8871).setName(class_2561.method_43470("§r")).build()
        // The filler covers the whole bottom row first; the buttons then overwrite their own
        // slots.
        for (i in 45..53) setSlot(i, filler)
        // Labels the page being moved to in one-based numbers: from index 1, page 0 is called
        // "Page 1".
        if (page > 0) setSlot(45, button(class_1802.field_8107, "§e« Page $page") { page--; refresh() })
        if (page < pages - 1) setSlot(53, button(class_1802.field_8107, "§ePage ${page + 2} »") { page++; refresh() })
        setSlot(47, button(class_1802.field_8106, "§6§lAuction House") { AuctionBrowseGui(player).open() })
        setSlot(48, button(class_1802.field_8529, "§6§lMy Listings") { MyAuctionsGui(player).open() })
        setSlot(49, button(class_1802.field_8077, "§c§l✖ Leave") { close() })
        setSlot(50, button(class_1802.field_8466, "§6§lClaim Items") { ExpiredItemsGui(player).open() })
    }

    /** An auction with its seller, price and time left; a click opens its detail menu. */
    protected fun auctionEntry(auction: Auction): GuiElement {
        val symbol = PokeAuctions.config.currencySymbol
        // Rebuilds the real stack from the stored SNBT with this player's registry lookup, so the
        // entry shows the listed item itself.
        val builder = GuiElementBuilder.from(ItemSerializer.deserialize(auction.itemStackNbt, player.method_56673()))
            .setName(class_2561.method_43470("§f§l${auction.itemName}"))
            .addLoreLine(class_2561.method_43470("§7Merchant: §f${auction.sellerName}"))
        if (auction.auctionType == AuctionType.BIN) {
            builder.addLoreLine(class_2561.method_43470("§7Price: §a$symbol${auction.startingPrice}"))
        } else {
            // A BID listing shows its starting bid until someone bids.
            builder.addLoreLine(class_2561.method_43470(
                if (auction.currentBid > 0) "§7Current Bid: §e$symbol${auction.currentBid}" else "§7Starting Bid: §e$symbol${auction.startingPrice}"
            ))
            auction.buyoutPrice?.let { builder.addLoreLine(class_2561.method_43470("§7Buyout: §a$symbol$it")) }
        }
        return builder
            .addLoreLine(class_2561.method_43470("§7Time Left: §e${auction.timeRemainingFormatted()}"))
            .setCallback { _, _, _ ->
                playClick()
                // Closes this menu before the detail menu opens for the same player.
                close()
                AuctionDetailGui(player, auction).open()
            }
            .build()
    }

    /**
     * Every navigation button plays the click sound before its action.
     */
    private fun button(item: class_1792, name: String, action: () -> Unit) =
        GuiElementBuilder(item).setName(class_2561.method_43470(name)).setCallback { _, _, _ ->
            playClick()
            action()
        }.build()

    protected fun playClick() {
        player.method_17356(class_3417.field_15015.comp_349(), class_3419.field_15250, 0.5f, 1f)
    }
}
