/*
 * Shows the items stored in expired_items for this player and lets them take each one back.
 * entries() reads the rows from the database on every refresh, so the menu always matches the
 * table. claim() checks for a free slot, moves the stack into the inventory, deletes the row and
 * then refreshes, so the claimed entry disappears and the page is pulled back if it empties.
 */
package com.bralerex.auctions.gui

import com.bralerex.auctions.PokeAuctions
import com.bralerex.auctions.client.AuctionClient
import com.bralerex.auctions.data.ExpiredItem
import com.bralerex.auctions.util.ItemSerializer
import eu.pb4.sgui.api.elements.GuiElementBuilder
import net.minecraft.class_2561
import net.minecraft.class_3222

/** Items stored for the player (returned, won, or bought with a full inventory); a click claims one. */
class ExpiredItemsGui(private val player: class_3222) :
    AuctionListGui(player, "${AuctionClient.GUI_TAG}§6§l📦 Claim Items", "Nothing to claim") {

    /**
     * Runs here because entries() uses player, which is set by this point.
     */
    init {
        refresh()
    }

    override fun entries() = PokeAuctions.database.getExpiredItems(player.method_5667()).map { item ->
        GuiElementBuilder.from(ItemSerializer.deserialize(item.itemStackNbt, player.method_56673()))
            .setName(class_2561.method_43470("§f§l${item.itemName}"))
            .addLoreLine(class_2561.method_43470("§7${item.reason}"))
            .addLoreLine(class_2561.method_43470("§a▸ Click to claim"))
            .setCallback { _, _, _ ->
                playClick()
                claim(item)
            }
            .build()
    }

    /** The stored row is deleted only once the item is in the inventory. */
    private fun claim(item: ExpiredItem) {
        // -1 is taken as no free slot: the row stays, so the item can be claimed later.
        if (player.method_31548().method_7376() == -1) {
            player.method_7353(class_2561.method_43470("§c✖ Your inventory is full!"), false)
            return
        }
        player.method_31548().method_7394(ItemSerializer.deserialize(item.itemStackNbt, player.method_56673()))
        // Deleted only after the stack is handed over, so a refused claim never loses the item.
        PokeAuctions.database.deleteExpiredItem(item.id)
        player.method_7353(class_2561.method_43470("§a✔ Claimed §f${item.itemName}"), false)
        refresh()
    }
}
