/*
 * Keeps the server's live auction listings in an in-memory map mirrored to PokeAuctions.database,
 * and carries out every money and item transfer for them. loadAuctions fills the map from the
 * database and starts a repeating task that hands checkExpiredAuctions to the server thread.
 * createAuction adds entries; buyNow, cancelAuction and processExpiredAuction move an entry out of
 * ACTIVE status and drop it from the map. placeBid, buyNow and cancelAuction re-read the auction
 * from the database before acting, and they share one object lock with the expiry check. Money
 * moves through PokeAuctions.economy, items travel as serialized NBT through ItemSerializer, and
 * players are sent messages when they are present.
 */
package com.bralerex.auctions.data

import com.bralerex.auctions.PokeAuctions
import com.bralerex.auctions.util.ItemSerializer
import net.minecraft.class_124
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_9334
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class AuctionManager {
    /**
     * Cache of ACTIVE listings keyed by database id. Entries are removed as soon as an auction is
     * sold, cancelled or expired, so the map never holds finished auctions. A concurrent map is
     * used because it is written from command paths and from the expiry task.
     */
    private val activeAuctions = ConcurrentHashMap<Long, Auction>()
    /**
     * A single thread is enough because it never does the expiry work itself; it only queues that
     * work onto the server.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Call once at startup. Each call reloads the map and adds one more repeating expiry task, so
     * a second call would run the check twice per minute.
     */
    fun loadAuctions() {
        val auctions = PokeAuctions.database.loadActiveAuctions()
        auctions.forEach { activeAuctions[it.id] = it }
        PokeAuctions.LOGGER.info("Loaded ${auctions.size} active auctions")
        
        // Schedule periodic expiry checks
        scheduler.scheduleAtFixedRate({
            // The catch must stay inside the task, because scheduleAtFixedRate cancels all later
            // runs once a run throws. The first check runs one minute after loading, on the server
            // thread, because it changes players' inventories.
            try {
                PokeAuctions.server.execute { checkExpiredAuctions() }
            } catch (e: Exception) {
                PokeAuctions.LOGGER.error("Error checking expired auctions", e)
            }
        }, 1, 1, TimeUnit.MINUTES)
    }

    fun getActiveAuctions(): List<Auction> {
        // An auction whose time has passed stays in the map until the next expiry check, so it is
        // filtered out here by isExpired() rather than by status.
        return activeAuctions.values.filter { 
            it.status == AuctionStatus.ACTIVE && !it.isExpired() 
        }
    }

    fun getAuctionsBySeller(sellerUuid: UUID): List<Auction> {
        // Unlike getActiveAuctions, this does not test isExpired(), so a seller still sees
        // listings that have run out but have not yet been processed.
        return activeAuctions.values.filter { 
            it.sellerUuid == sellerUuid && it.status == AuctionStatus.ACTIVE 
        }
    }

    /**
     * Returns null for any auction no longer ACTIVE, because finished auctions are removed from
     * the map.
     */
    fun getAuction(id: Long): Auction? = activeAuctions[id]

    fun createAuction(
        seller: class_3222,
        itemStack: class_1799,
        auctionType: AuctionType,
        startingPrice: Double,
        buyoutPrice: Double? = null,
        durationHours: Int? = null
    ): Result<Auction> {
        val config = PokeAuctions.config
        val database = PokeAuctions.database
        val uuid = seller.method_5667()

        // Check listing limit
        val currentListings = database.countActiveAuctionsBySeller(uuid)
        // The count comes from the database rather than the in-memory map, so the limit holds even
        // for listings the map has not loaded.
        if (currentListings >= config.maxListingsPerPlayer) {
            return Result.failure(Exception("You have reached the maximum number of listings (${config.maxListingsPerPlayer})"))
        }

        // Validate price range
        if (startingPrice < config.minPrice) {
            return Result.failure(Exception("Price must be at least ${config.currencySymbol}${config.minPrice}"))
        }
        if (startingPrice > config.maxPrice) {
            return Result.failure(Exception("Price cannot exceed ${config.currencySymbol}${config.maxPrice}"))
        }

        // Charge listing fee
        if (config.listingFeePercent > 0) {
            // The fee is a percentage of the starting price, for example 200 at 5 percent gives
            // 200 * 0.05 = 10. It is withdrawn before the item is serialized and saved.
            val listingFee = startingPrice * (config.listingFeePercent / 100.0)
            if (!PokeAuctions.economy.withdraw(uuid, listingFee)) {
                return Result.failure(Exception("You don't have enough ${config.currencyName} to pay the listing fee (${config.currencySymbol}$listingFee)"))
            }
        }

        // Serialize item
        val registryManager = seller.method_56673()
        // The item is captured as NBT at this point; this method does not take the stack from the
        // seller's inventory.
        val itemNbt = ItemSerializer.serialize(itemStack, registryManager)
        
        // Get item info
        val itemId = itemStack.method_7909().toString()
        val itemName = itemStack.method_7964().string

        // Extract Pokemon-specific info if it's a Pokemon
        var pokemonSpecies: String? = null
        var pokemonLevel: Int? = null
        var pokemonShiny = false
        var pokemonNature: String? = null
        var pokemonAbility: String? = null

        // Pokemon fields are filled only when Cobblemon is present and the item id contains
        // "pokemon"; for any other item they stay null or false.
        if (PokeAuctions.hasCobblemon && itemId.contains("pokemon")) {
            val pokemonInfo = extractPokemonInfo(itemStack)
            pokemonSpecies = pokemonInfo["species"]
            // A missing or non-numeric level becomes null instead of throwing.
            pokemonLevel = pokemonInfo["level"]?.toIntOrNull()
            pokemonShiny = pokemonInfo["shiny"] == "true"
            pokemonNature = pokemonInfo["nature"]
            pokemonAbility = pokemonInfo["ability"]
        }

        // Calculate expiration
        val actualDurationHours = durationHours ?: config.auctionDurationHours
        // Duration is converted from hours to milliseconds, for example 24 hours gives 24 * 60 *
        // 60 * 1000 = 86,400,000 ms added to the current time.
        val expiresAt = System.currentTimeMillis() + (actualDurationHours * 60 * 60 * 1000L)

        val auction = Auction(
            id = 0, // Will be set by database
            sellerUuid = uuid,
            sellerName = seller.method_5477().string,
            itemStackNbt = itemNbt,
            itemId = itemId,
            itemName = itemName,
            itemCount = itemStack.method_7947(),
            auctionType = auctionType,
            startingPrice = startingPrice,
            buyoutPrice = buyoutPrice,
            pokemonSpecies = pokemonSpecies,
            pokemonLevel = pokemonLevel,
            pokemonShiny = pokemonShiny,
            pokemonNature = pokemonNature,
            pokemonAbility = pokemonAbility,
            expiresAt = expiresAt
        )

        // The database assigns the real id; the copy carries that id, and it becomes the map key,
        // so the id 0 placeholder never reaches the cache.
        val id = database.saveAuction(auction)
        val savedAuction = auction.copy(id = id)
        activeAuctions[id] = savedAuction

        return Result.success(savedAuction)
    }

    /**
     * Holding the object lock keeps two bids, or a bid and a purchase, cancellation or expiry,
     * from working on the same auction at once.
     */
    @Synchronized
    fun placeBid(auction: Auction, bidder: class_3222, bidAmount: Double): Result<Unit> {
        // Re-fetch auction to ensure it's still active
        val currentAuction = PokeAuctions.database.getAuctionById(auction.id)
            ?: return Result.failure(Exception("Auction no longer exists"))

        // All checks run on the freshly loaded database copy, not on the auction object the caller
        // passed in, which may be stale.
        if (currentAuction.status != AuctionStatus.ACTIVE) {
            return Result.failure(Exception("This auction is no longer active"))
        }

        if (currentAuction.auctionType != AuctionType.BID) {
            return Result.failure(Exception("This is not a bidding auction"))
        }

        if (currentAuction.sellerUuid == bidder.method_5667()) {
            return Result.failure(Exception("You cannot bid on your own auction"))
        }

        if (currentAuction.isExpired()) {
            return Result.failure(Exception("This auction has expired"))
        }

        // Check minimum bid
        val minBid = currentAuction.minNextBid
        // minNextBid is computed by Auction; any amount below it is rejected before money moves.
        if (bidAmount < minBid) {
            return Result.failure(Exception("Minimum bid is ${PokeAuctions.config.currencySymbol}$minBid"))
        }

        // Withdraw bid amount
        val economy = PokeAuctions.economy
        val uuid = bidder.method_5667()
        // The new bidder pays first, so a failed withdrawal leaves the previous bid and its holder
        // untouched.
        if (!economy.withdraw(uuid, bidAmount)) {
            return Result.failure(Exception("You don't have enough ${PokeAuctions.config.currencyName}"))
        }

        // Refund previous bidder
        if (currentAuction.currentBidderUuid != null && currentAuction.currentBid > 0) {
            val previousBidderUuid = currentAuction.currentBidderUuid
            economy.deposit(previousBidderUuid, currentAuction.currentBid)
            
            // Notify previous bidder
            val previousBidder = PokeAuctions.server.method_3760().method_14602(previousBidderUuid)
            // The safe call sends the message only if a player was found; the refund above happens
            // either way.
            previousBidder?.method_7353(
                class_2561.method_43470("You were outbid on ${currentAuction.itemName}! Your ${PokeAuctions.config.currencySymbol}${currentAuction.currentBid} has been refunded.")
                    .method_27692(class_124.field_1054),
                false
            )
        }

        // Update auction
        val bidderName = bidder.method_5477().string
        val newBid = Bid(uuid, bidderName, bidAmount)
        currentAuction.bids.add(newBid)
        
        // The copy carries the new top bid; the database and the cache both receive this updated
        // copy.
        val updatedAuction = currentAuction.copy(
            currentBid = bidAmount,
            currentBidderUuid = uuid,
            currentBidderName = bidderName
        )
        updatedAuction.bids.addAll(currentAuction.bids)
        
        // The cache is updated before the database, so readers of the map see the new bid at once.
        activeAuctions[currentAuction.id] = updatedAuction
        PokeAuctions.database.updateAuction(updatedAuction)

        // Notify seller
        val seller = PokeAuctions.server.method_3760().method_14602(currentAuction.sellerUuid)
        seller?.method_7353(
            class_2561.method_43470("$bidderName bid ${PokeAuctions.config.currencySymbol}$bidAmount on your ${currentAuction.itemName}!")
                .method_27692(class_124.field_1060),
            false
        )

        return Result.success(Unit)
    }

    /**
     * Returns the item stack rather than giving it to the buyer, so the caller must hand the stack
     * over.
     */
    @Synchronized
    fun buyNow(auction: Auction, buyer: class_3222): Result<class_1799> {
        // Re-fetch auction to ensure it's still active
        val currentAuction = PokeAuctions.database.getAuctionById(auction.id)
            ?: return Result.failure(Exception("Auction no longer exists"))

        if (currentAuction.status != AuctionStatus.ACTIVE) {
            return Result.failure(Exception("This auction is no longer active"))
        }

        if (currentAuction.sellerUuid == buyer.method_5667()) {
            return Result.failure(Exception("You cannot buy your own item"))
        }

        if (currentAuction.isExpired()) {
            return Result.failure(Exception("This auction has expired"))
        }

        // Get buy-now price
        val buyPrice = when (currentAuction.auctionType) {
            // A BIN auction sells at its starting price; any other type needs a buyoutPrice, and
            // without one the purchase fails before any money moves.
            AuctionType.BIN -> currentAuction.startingPrice
            else -> currentAuction.buyoutPrice 
                ?: return Result.failure(Exception("This auction does not have a buyout price"))
        }

        // Withdraw purchase price
        val economy = PokeAuctions.economy
        val uuid = buyer.method_5667()
        // The buyer is charged before the bidder refund and the seller payment, so a failed
        // withdrawal leaves every balance unchanged.
        if (!economy.withdraw(uuid, buyPrice)) {
            return Result.failure(Exception("You don't have enough ${PokeAuctions.config.currencyName}"))
        }

        // Refund current bidder if bid auction
        if (currentAuction.auctionType == AuctionType.BID && 
            currentAuction.currentBidderUuid != null && 
            currentAuction.currentBid > 0) {
            val previousBidderUuid = currentAuction.currentBidderUuid
            economy.deposit(previousBidderUuid, currentAuction.currentBid)
            
            val previousBidder = PokeAuctions.server.method_3760().method_14602(previousBidderUuid)
            previousBidder?.method_7353(
                class_2561.method_43470("${currentAuction.itemName} was bought out! Your ${PokeAuctions.config.currencySymbol}${currentAuction.currentBid} has been refunded.")
                    .method_27692(class_124.field_1054),
                false
            )
        }

        // Pay seller (minus tax)
        val tax = buyPrice * (PokeAuctions.config.saleTaxPercent / 100.0)
        // The seller gets the price minus the sale tax, for example 1000 at 10 percent tax gives
        // 1000 - 100 = 900; the tax is paid to no one.
        val sellerPayment = buyPrice - tax
        PokeAuctions.economy.deposit(currentAuction.sellerUuid, sellerPayment)

        // Mark auction as sold
        val soldAuction = currentAuction.copy(status = AuctionStatus.SOLD)
        // Removing the entry from the cache means getAuction and the listing queries stop
        // returning it straight away, even before the database write.
        activeAuctions.remove(currentAuction.id)
        PokeAuctions.database.updateAuction(soldAuction)

        // Notify seller
        val seller = PokeAuctions.server.method_3760().method_14602(currentAuction.sellerUuid)
        seller?.method_7353(
            class_2561.method_43470("${buyer.method_5477().string} bought your ${currentAuction.itemName} for ${PokeAuctions.config.currencySymbol}$buyPrice!")
                .method_27692(class_124.field_1060),
            false
        )

        // Deserialize and return item
        val itemStack = ItemSerializer.deserialize(currentAuction.itemStackNbt, buyer.method_56673())
        return Result.success(itemStack)
    }

    @Synchronized
    fun cancelAuction(auction: Auction, player: class_3222): Result<class_1799> {
        // Re-fetch auction to ensure it's still active
        val currentAuction = PokeAuctions.database.getAuctionById(auction.id)
            ?: return Result.failure(Exception("Auction no longer exists"))

        if (currentAuction.status != AuctionStatus.ACTIVE) {
            return Result.failure(Exception("This auction has already been sold or cancelled"))
        }

        // Only the seller may cancel; there is no rule here that blocks cancelling after bids have
        // been placed.
        if (currentAuction.sellerUuid != player.method_5667()) {
            return Result.failure(Exception("You can only cancel your own auctions"))
        }

        // Refund current bidder if applicable
        if (currentAuction.currentBidderUuid != null && currentAuction.currentBid > 0) {
            val bidderUuid = currentAuction.currentBidderUuid
            PokeAuctions.economy.deposit(bidderUuid, currentAuction.currentBid)
            
            val bidder = PokeAuctions.server.method_3760().method_14602(bidderUuid)
            bidder?.method_7353(
                class_2561.method_43470("${currentAuction.itemName} auction was cancelled. Your ${PokeAuctions.config.currencySymbol}${currentAuction.currentBid} has been refunded.")
                    .method_27692(class_124.field_1054),
                false
            )
        }

        // Mark as cancelled
        val cancelledAuction = currentAuction.copy(status = AuctionStatus.CANCELLED)
        activeAuctions.remove(currentAuction.id)
        PokeAuctions.database.updateAuction(cancelledAuction)

        // Return item
        val itemStack = ItemSerializer.deserialize(currentAuction.itemStackNbt, player.method_56673())
        return Result.success(itemStack)
    }

    /**
     * Shares the lock of placeBid, buyNow and cancelAuction, so none of them changes an auction
     * between the snapshot and its processing.
     */
    @Synchronized
    private fun checkExpiredAuctions() {
        // Filtering into a list first takes a snapshot, so processExpiredAuction can remove
        // entries from the map while the loop runs.
        val expired = activeAuctions.values.filter { it.isExpired() }
        for (auction in expired) {
            // Each auction has its own try, so one failing auction is logged and skipped without
            // stopping the rest.
            try {
                processExpiredAuction(auction)
            } catch (e: Exception) {
                PokeAuctions.LOGGER.error("Error processing expired auction ${auction.id}", e)
            }
        }
    }

    private fun processExpiredAuction(auction: Auction) {
        // A sale happens only for a BID auction with a paid bid; a BIN auction, or a BID auction
        // with no bids, always takes the return-to-seller branch.
        if (auction.auctionType == AuctionType.BID && 
            auction.currentBidderUuid != null && 
            auction.currentBid > 0) {
            // Winner has bid - process sale
            val tax = auction.currentBid * (PokeAuctions.config.saleTaxPercent / 100.0)
            // The bid money was already taken from the winner when the bid was placed, so only the
            // seller is paid here, minus tax. For example, a winning bid of 500 at 10 percent tax
            // pays the seller 450.
            val sellerPayment = auction.currentBid - tax
            PokeAuctions.economy.deposit(auction.sellerUuid, sellerPayment)

            // Give item to winner if online with a free slot, otherwise store
            val winner = PokeAuctions.server.method_3760().method_14602(auction.currentBidderUuid)
            if (winner != null && winner.method_31548().method_7376() != -1) {
                val itemStack = ItemSerializer.deserialize(auction.itemStackNbt, winner.method_56673())
                winner.method_31548().method_7394(itemStack)
                winner.method_7353(
                    class_2561.method_43470("You won ${auction.itemName} for ${PokeAuctions.config.currencySymbol}${auction.currentBid}!")
                        .method_27692(class_124.field_1060),
                    false
                )
            } else {
                // Store for offline winner or full inventory
                PokeAuctions.database.saveExpiredItem(
                    auction.currentBidderUuid,
                    auction.currentBidderName ?: "Unknown",
                    auction.itemStackNbt,
                    auction.itemName,
                    auction.itemCount,
                    auction.id,
                    "Won auction"
                )
            }

            // Notify seller
            val seller = PokeAuctions.server.method_3760().method_14602(auction.sellerUuid)
            seller?.method_7353(
                class_2561.method_43470("Your auction for ${auction.itemName} ended! ${auction.currentBidderName} won with ${PokeAuctions.config.currencySymbol}${auction.currentBid}")
                    .method_27692(class_124.field_1060),
                false
            )

            // Mark as sold
            val soldAuction = auction.copy(status = AuctionStatus.SOLD)
            activeAuctions.remove(auction.id)
            PokeAuctions.database.updateAuction(soldAuction)

        } else {
            // No winner - return item to seller
            val seller = PokeAuctions.server.method_3760().method_14602(auction.sellerUuid)
            if (seller != null && seller.method_31548().method_7376() != -1) {
                val itemStack = ItemSerializer.deserialize(auction.itemStackNbt, seller.method_56673())
                seller.method_31548().method_7394(itemStack)
                seller.method_7353(
                    class_2561.method_43470("Your auction for ${auction.itemName} expired with no buyers. Item returned.")
                        .method_27692(class_124.field_1054),
                    false
                )
            } else {
                // Store for offline seller or full inventory
                PokeAuctions.database.saveExpiredItem(
                    auction.sellerUuid,
                    auction.sellerName,
                    auction.itemStackNbt,
                    auction.itemName,
                    auction.itemCount,
                    auction.id,
                    "Expired - no bids"
                )
            }

            // Mark as expired
            val expiredAuction = auction.copy(status = AuctionStatus.EXPIRED)
            activeAuctions.remove(auction.id)
            PokeAuctions.database.updateAuction(expiredAuction)
        }
    }

    /**
     * The keys set here (species, level, shiny, nature, ability) are the ones createAuction reads;
     * any key left missing becomes null or false there.
     */
    private fun extractPokemonInfo(itemStack: class_1799): Map<String, String> {
        val info = mutableMapOf<String, String>()
        
        // Any exception is logged at debug level only, and the map is returned holding whatever
        // was filled before the failure, so a listing never fails because of Pokemon data.
        try {
            // Try to get Pokemon data from item NBT
            val nbtComponent = itemStack.method_57824(class_9334.field_49628)
            if (nbtComponent != null) {
                val nbt = nbtComponent.method_57461()
                val ptiNbt = nbt.method_10562("PTI_NBT")
                
                if (!ptiNbt.method_33133()) {
                    // The "cobblemon:" prefix is stripped, so "cobblemon:pikachu" is stored as
                    // "pikachu"; nature is handled the same way.
                    info["species"] = ptiNbt.method_10558("Species").replace("cobblemon:", "")
                    info["level"] = ptiNbt.method_10550("Level").toString()
                    info["shiny"] = ptiNbt.method_10577("Shiny").toString()
                    info["nature"] = ptiNbt.method_10558("Nature").replace("cobblemon:", "")
                    
                    val abilityNbt = ptiNbt.method_10562("Ability")
                    // The ability name is read from a nested Ability compound inside PTI_NBT.
                    info["ability"] = abilityNbt.method_10558("AbilityName")
                }
            }
        } catch (e: Exception) {
            PokeAuctions.LOGGER.debug("Could not extract Pokemon info: ${e.message}")
        }
        
        return info
    }

    fun shutdown() {
        // Stops the repeating expiry task. Call this when the server stops so the scheduler thread
        // does not keep running.
        scheduler.shutdown()
    }
}
