package com.bralerex.auctions.config

import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files

/**
 * Settings read from <config dir>/pokegold-auctions.json. A missing file is written with these
 * defaults; a field missing from the file keeps its default.
 */
data class AuctionConfig(
    val maxListingsPerPlayer: Int = 10,
    val minPrice: Double = 1.0,
    val maxPrice: Double = 1000000.0,
    val currencySymbol: String = "$",
    val currencyName: String = "coins",
    val listingFeePercent: Double = 2.0,
    val saleTaxPercent: Double = 5.0,
    val auctionDurationHours: Int = 24
) {
    companion object {
        private val GSON = GsonBuilder().setPrettyPrinting().create()

        fun load(): AuctionConfig {
            val file = FabricLoader.getInstance().configDir.resolve("pokegold-auctions.json")
            if (Files.notExists(file)) {
                Files.createDirectories(file.parent)
                Files.writeString(file, GSON.toJson(AuctionConfig()))
                return AuctionConfig()
            }
            return GSON.fromJson(Files.readString(file), AuctionConfig::class.java)
        }
    }
}
