package com.bralerex.auctions.data

import java.util.UUID

enum class AuctionType { BIN, BID }

enum class AuctionStatus { ACTIVE, SOLD, CANCELLED, EXPIRED }

data class Bid(
    val bidderUuid: UUID,
    val bidderName: String,
    val amount: Double,
    val timestamp: Long = System.currentTimeMillis()
)

/**
 * One listing. bids is declared in the body, not the constructor, so copy() starts with an empty
 * list: the caller adds the bids it wants to keep.
 */
data class Auction(
    val id: Long,
    val sellerUuid: UUID,
    val sellerName: String,
    val itemStackNbt: String,
    val itemId: String,
    val itemName: String,
    val itemCount: Int,
    val auctionType: AuctionType,
    val startingPrice: Double,
    val buyoutPrice: Double? = null,
    val currentBid: Double = 0.0,
    val currentBidderUuid: UUID? = null,
    val currentBidderName: String? = null,
    val pokemonSpecies: String? = null,
    val pokemonLevel: Int? = null,
    val pokemonShiny: Boolean = false,
    val pokemonNature: String? = null,
    val pokemonAbility: String? = null,
    val expiresAt: Long,
    val status: AuctionStatus = AuctionStatus.ACTIVE
) {
    val bids: MutableList<Bid> = mutableListOf()

    /** The starting price while no one has bid, else one more than the current bid. */
    val minNextBid: Double
        get() = if (currentBid == 0.0) startingPrice else currentBid + 1.0

    /** What Buy Now charges: the price of a BIN listing, else the buyout. */
    val effectivePrice: Double
        get() = if (auctionType == AuctionType.BIN) startingPrice else buyoutPrice ?: startingPrice

    fun isExpired() = System.currentTimeMillis() >= expiresAt

    /** "5h 12m", "12m", or "Expired". */
    fun timeRemainingFormatted(): String {
        val minutes = (expiresAt - System.currentTimeMillis()) / 60_000
        return when {
            isExpired() -> "Expired"
            minutes >= 60 -> "${minutes / 60}h ${minutes % 60}m"
            else -> "${minutes}m"
        }
    }
}

/** An item kept for its owner to claim with /ah expired. */
data class ExpiredItem(
    val id: Long,
    val ownerUuid: UUID,
    val itemStackNbt: String,
    val itemName: String,
    val itemCount: Int,
    val auctionId: Long,
    val reason: String
)
