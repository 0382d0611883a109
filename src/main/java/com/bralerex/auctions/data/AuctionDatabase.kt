/*
 * Keeps auctions, their bids and the items awaiting a claim in SQLite through one JDBC connection,
 * which initialize() opens and which must exist before any other method runs. Each read and write
 * goes through prepare(), which binds the values by position; query() then maps every row through
 * a lambda and update() runs the statement, and both close what they open. toAuction() runs a
 * second query for each auction's bids, so every Auction loaded here carries its stored bids in
 * timestamp order. updateAuction() inserts bids with INSERT OR IGNORE, so handing it the same bids
 * again stores nothing twice.
 */
package com.bralerex.auctions.data

import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.UUID

/**
 * SQLite store at <config dir>/pokegold-auctions.db. Finished auctions keep their rows with their
 * final status; stored bids are never deleted.
 */
class AuctionDatabase {
    /**
     * Set only by initialize(); calling any other method first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var connection: Connection

    fun initialize() {
        val dir = FabricLoader.getInstance().configDir
        Files.createDirectories(dir)
        connection = DriverManager.getConnection("jdbc:sqlite:${dir.resolve("pokegold-auctions.db")}")
        connection.createStatement().use {
            // IF NOT EXISTS lets initialize() run against an existing file without losing rows,
            // but it never changes the columns of a table that is already there.
            it.executeUpdate("""CREATE TABLE IF NOT EXISTS auctions (
                id INTEGER PRIMARY KEY AUTOINCREMENT, seller_uuid TEXT NOT NULL, seller_name TEXT NOT NULL,
                item_nbt TEXT NOT NULL, item_id TEXT NOT NULL, item_name TEXT NOT NULL, item_count INTEGER NOT NULL,
                auction_type TEXT NOT NULL, starting_price REAL NOT NULL, buyout_price REAL,
                current_bid REAL NOT NULL DEFAULT 0, current_bidder_uuid TEXT, current_bidder_name TEXT,
                pokemon_species TEXT, pokemon_level INTEGER, pokemon_shiny INTEGER NOT NULL DEFAULT 0,
                pokemon_nature TEXT, pokemon_ability TEXT, expires_at INTEGER NOT NULL, status TEXT NOT NULL)""")
            // The key (auction_id, bidder_uuid, amount) means one bidder's bid of one amount on
            // one auction is stored once, which is what lets updateAuction() resend every bid on
            // each call.
            it.executeUpdate("""CREATE TABLE IF NOT EXISTS bids (
                auction_id INTEGER NOT NULL, bidder_uuid TEXT NOT NULL, bidder_name TEXT NOT NULL,
                amount REAL NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY (auction_id, bidder_uuid, amount))""")
            it.executeUpdate("""CREATE TABLE IF NOT EXISTS expired_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT, owner_uuid TEXT NOT NULL, owner_name TEXT NOT NULL,
                item_nbt TEXT NOT NULL, item_name TEXT NOT NULL, item_count INTEGER NOT NULL,
                auction_id INTEGER NOT NULL, reason TEXT NOT NULL)""")
        }
    }

    fun close() = connection.close()

    /**
     * Runs one extra bids query per active auction, through toAuction().
     */
    fun loadActiveAuctions() = query("SELECT * FROM auctions WHERE status = ?", AuctionStatus.ACTIVE.name) { it.toAuction() }

    /**
     * COUNT(*) always returns exactly one row, so first() cannot fail; a seller with no active
     * listings gets 0.
     */
    fun countActiveAuctionsBySeller(uuid: UUID) =
        query("SELECT COUNT(*) FROM auctions WHERE seller_uuid = ? AND status = ?", uuid.toString(), AuctionStatus.ACTIVE.name) { it.getInt(1) }.first()

    /**
     * Null when no row has this id, whatever its status.
     */
    fun getAuctionById(id: Long) = query("SELECT * FROM auctions WHERE id = ?", id) { it.toAuction() }.firstOrNull()

    /** Inserts the auction and returns the id the database gave it. */
    fun saveAuction(auction: Auction): Long = with(auction) {
        // The statement returns a row, so it goes through query() rather than update() to read the
        // new id. The auction's own id and its bids are not written here; bids are stored by
        // updateAuction().
        query(
            """INSERT INTO auctions (seller_uuid, seller_name, item_nbt, item_id, item_name, item_count, auction_type,
                starting_price, buyout_price, current_bid, current_bidder_uuid, current_bidder_name, pokemon_species,
                pokemon_level, pokemon_shiny, pokemon_nature, pokemon_ability, expires_at, status)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id""",
            sellerUuid.toString(), sellerName, itemStackNbt, itemId, itemName, itemCount, auctionType.name,
            startingPrice, buyoutPrice, currentBid, currentBidderUuid?.toString(), currentBidderName, pokemonSpecies,
            pokemonLevel, pokemonShiny, pokemonNature, pokemonAbility, expiresAt, status.name
        ) { it.getLong(1) }.first()
    }

    /** Writes the status and bid fields, and adds the auction's bids that are not stored yet. */
    fun updateAuction(auction: Auction) {
        // Only status and the current-bid fields change; the item, prices and expiry stay as they
        // were inserted.
        update(
            "UPDATE auctions SET status = ?, current_bid = ?, current_bidder_uuid = ?, current_bidder_name = ? WHERE id = ?",
            auction.status.name, auction.currentBid, auction.currentBidderUuid?.toString(), auction.currentBidderName, auction.id
        )
        // Every bid in the list is sent each time; those already stored are skipped by the bids
        // primary key.
        auction.bids.forEach {
            update(
                "INSERT OR IGNORE INTO bids (auction_id, bidder_uuid, bidder_name, amount, timestamp) VALUES (?, ?, ?, ?, ?)",
                auction.id, it.bidderUuid.toString(), it.bidderName, it.amount, it.timestamp
            )
        }
    }

    fun saveExpiredItem(ownerUuid: UUID, ownerName: String, itemStackNbt: String, itemName: String, itemCount: Int, auctionId: Long, reason: String) {
        update(
            "INSERT INTO expired_items (owner_uuid, owner_name, item_nbt, item_name, item_count, auction_id, reason) VALUES (?, ?, ?, ?, ?, ?, ?)",
            ownerUuid.toString(), ownerName, itemStackNbt, itemName, itemCount, auctionId, reason
        )
    }

    /**
     * ORDER BY id puts the oldest stored item first, so it fills slot 0 of the claim menu.
     */
    fun getExpiredItems(ownerUuid: UUID) = query("SELECT * FROM expired_items WHERE owner_uuid = ? ORDER BY id", ownerUuid.toString()) {
        ExpiredItem(
            it.getLong("id"), UUID.fromString(it.getString("owner_uuid")), it.getString("item_nbt"), it.getString("item_name"),
            it.getInt("item_count"), it.getLong("auction_id"), it.getString("reason")
        )
    }

    fun deleteExpiredItem(id: Long) {
        update("DELETE FROM expired_items WHERE id = ?", id)
    }

    /**
     * getDouble and getInt give 0 for SQL NULL, so buyout_price and pokemon_level are read with
     * getObject and cast to Number to keep a missing value null; getBoolean reads the 0 or 1
     * stored for pokemon_shiny.
     */
    private fun ResultSet.toAuction() = Auction(
        id = getLong("id"),
        sellerUuid = UUID.fromString(getString("seller_uuid")),
        sellerName = getString("seller_name"),
        itemStackNbt = getString("item_nbt"),
        itemId = getString("item_id"),
        itemName = getString("item_name"),
        itemCount = getInt("item_count"),
        auctionType = AuctionType.valueOf(getString("auction_type")),
        startingPrice = getDouble("starting_price"),
        buyoutPrice = (getObject("buyout_price") as Number?)?.toDouble(),
        currentBid = getDouble("current_bid"),
        currentBidderUuid = getString("current_bidder_uuid")?.let(UUID::fromString),
        currentBidderName = getString("current_bidder_name"),
        pokemonSpecies = getString("pokemon_species"),
        pokemonLevel = (getObject("pokemon_level") as Number?)?.toInt(),
        pokemonShiny = getBoolean("pokemon_shiny"),
        pokemonNature = getString("pokemon_nature"),
        pokemonAbility = getString("pokemon_ability"),
        expiresAt = getLong("expires_at"),
        status = AuctionStatus.valueOf(getString("status"))
    ).also { auction ->
        auction.bids += query("SELECT * FROM bids WHERE auction_id = ? ORDER BY timestamp", auction.id) {
            // The stored timestamp is passed in, so the Bid does not take its default of the
            // current time.
            Bid(UUID.fromString(it.getString("bidder_uuid")), it.getString("bidder_name"), it.getDouble("amount"), it.getLong("timestamp"))
        }
    }

    /**
     * JDBC parameter indexes start at 1, hence i + 1 for the array's zero-based index.
     */
    private fun prepare(sql: String, values: Array<out Any?>) = connection.prepareStatement(sql).apply {
        values.forEachIndexed { i, value -> setObject(i + 1, value) }
    }

    /**
     * generateSequence stops at the first null, when rs.next() is false; toList() reads every row
     * inside use, before the result set and statement are closed.
     */
    private fun <T> query(sql: String, vararg values: Any?, row: (ResultSet) -> T): List<T> =
        prepare(sql, values).use { statement ->
            statement.executeQuery().use { rs -> generateSequence { if (rs.next()) row(rs) else null }.toList() }
        }

    private fun update(sql: String, vararg values: Any?) {
        prepare(sql, values).use { it.executeUpdate() }
    }
}
