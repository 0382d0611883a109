package com.bralerex.auctions.client

import com.bralerex.auctions.PokeAuctions
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2960

/**
 * Client-side initializer for PokeGold Auctions.
 * 
 * Titles use the §k§r prefix, which renders as nothing visible
 * but can be detected via raw string matching.
 */
@Environment(EnvType.CLIENT)
class AuctionClient : ClientModInitializer {

    /**
     * SEARCH_TAG begins with GUI_TAG, so isOurGui is also true for search titles. Test isSearchGui
     * first to tell the two apart.
     */
    companion object {
        // §k§r renders as an invisible obfuscation character
        const val GUI_TAG = "§k§r"
        const val SEARCH_TAG = "§k§rSEARCH"
        
        // Texture resources
        val TEXTURE_6ROW: class_2960 = class_2960.method_60655(PokeAuctions.MOD_ID, "textures/gui/auction_6row.png")
        val TEXTURE_4ROW: class_2960 = class_2960.method_60655(PokeAuctions.MOD_ID, "textures/gui/auction_4row.png")
        val TEXTURE_SEARCH: class_2960 = class_2960.method_60655(PokeAuctions.MOD_ID, "textures/gui/auction_search.png")
        
        /**
         * Check if a title is from our mod
         */
        fun isOurGui(title: String): Boolean {
            // A plain prefix test, so the tag must be the very first characters of the title.
            return title.startsWith(GUI_TAG)
        }
        
        /**
         * Check if a title is the search GUI
         */
        fun isSearchGui(title: String): Boolean {
            return title.startsWith(SEARCH_TAG)
        }
    }

    override fun onInitializeClient() {
        println("[PokeGold Auctions] Client initialized - custom GUI textures loaded")
    }
}
