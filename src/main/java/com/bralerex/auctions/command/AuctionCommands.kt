/*
 * Registers the /ah command tree with Brigadier and turns its arguments into either GUI openings
 * or listing requests. /ah sell and /ah bid both end in sellItem, which checks the held stack and
 * the buyout rule before asking PokeAuctions.auctionManager to create the auction. The hand is
 * cleared only if that call succeeds. Duration words become hours through DURATIONS, and
 * PokeAuctions.config is read at call time, so a config replaced by /ah reload affects later
 * listings and help text. When the source yields no player, the GUI branches do nothing but still
 * return 1, while the sell, bid, help and search branches return 0.
 */
package com.bralerex.auctions.command

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.bralerex.auctions.PokeAuctions
import com.bralerex.auctions.config.AuctionConfig
import com.bralerex.auctions.data.AuctionType
import com.bralerex.auctions.gui.AuctionBrowseGui
import com.bralerex.auctions.gui.ExpiredItemsGui
import com.bralerex.auctions.gui.MyAuctionsGui
import net.minecraft.class_124
import net.minecraft.class_1268
import net.minecraft.class_1799
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561
import net.minecraft.class_3222

/**
 * This object holds no state beyond the DURATIONS table, and register must run with the dispatcher
 * before these commands can parse, which PokeAuctions does from its command registration callback.
 */
object AuctionCommands {

    // Duration presets in hours
    private val DURATIONS = mapOf(
        "1h" to 1,
        "6h" to 6,
        "12h" to 12,
        "24h" to 24,
        "72h" to 72
    )

    /**
     * /auction and /auctionhouse redirect to the ah node looked up from the root, so they must be
     * registered after /ah. Through the redirect they share its subcommands and its permission
     * checks. A redirect runs nothing when no argument follows it, so each alias also takes /ah's own
     * command for the bare form.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // /ah - Open auction house
        dispatcher.register(
            class_2170.method_9247("ah")
                .executes { context ->
                    val player = context.source.method_44023()
                    // With no player the command still reports 1, unlike the sell and bid
                    // branches, which return 0.
                    if (player != null) {
                        AuctionBrowseGui(player).open()
                    }
                    1
                }
                // /ah sell <price> - Quick sell (Buy It Now)
                .then(
                    class_2170.method_9247("sell")
                        .then(
                            class_2170.method_9244("price", DoubleArgumentType.doubleArg(0.01))
                                .executes { context ->
                                    val player = context.source.method_44023() ?: return@executes 0
                                    // Brigadier rejects prices below the 0.01 minimum while
                                    // parsing, so price here is at least 0.01.
                                    val price = DoubleArgumentType.getDouble(context, "price")
                                    // Buy It Now passes null for both buyout and duration, so
                                    // sellItem falls back to config.auctionDurationHours.
                                    sellItem(player, price, AuctionType.BIN, null, null)
                                    1
                                }
                        )
                )
                // /ah bid <startPrice> <duration> [buyoutPrice] - Auction listing
                .then(
                    class_2170.method_9247("bid")
                        .then(
                            class_2170.method_9244("startPrice", DoubleArgumentType.doubleArg(0.01))
                                .then(
                                    class_2170.method_9244("duration", StringArgumentType.word())
                                        .suggests { _, builder ->
                                            DURATIONS.keys.forEach { builder.suggest(it) }
                                            // Suggestions are only hints, because word() still
                                            // accepts any single word, such as 2h, which then
                                            // fails the DURATIONS lookup.
                                            builder.buildFuture()
                                        }
                                        .executes { context ->
                                            val player = context.source.method_44023() ?: return@executes 0
                                            val startPrice = DoubleArgumentType.getDouble(context, "startPrice")
                                            val durationStr = StringArgumentType.getString(context, "duration")
                                            // The lookup is exact and case-sensitive on the map
                                            // keys, so 6H or a bare 6 gives null.
                                            val durationHours = DURATIONS[durationStr]
                                            
                                            if (durationHours == null) {
                                                player.method_7353(
                                                    class_2561.method_43470("Invalid duration! Use: 1h, 6h, 12h, 24h, or 72h")
                                                        .method_27692(class_124.field_1061),
                                                    false
                                                )
                                                // Returning 0 marks the command as unsuccessful, and
                                                // no listing is attempted.
                                                return@executes 0
                                            }
                                            
                                            // This branch runs when the input ends after the
                                            // duration word, so there is no buyout.
                                            sellItem(player, startPrice, AuctionType.BID, null, durationHours)
                                            1
                                        }
                                        .then(
                                            class_2170.method_9244("buyoutPrice", DoubleArgumentType.doubleArg(0.01))
                                                .executes { context ->
                                                    val player = context.source.method_44023() ?: return@executes 0
                                                    // Example: /ah bid 10 6h 25 arrives here with
                                                    // startPrice 10.0, durationStr 6h and buyoutPrice
                                                    // 25.0, the lookup gives 6, and sellItem then
                                                    // accepts because 25.0 is above 10.0.
                                                    val startPrice = DoubleArgumentType.getDouble(context, "startPrice")
                                                    val durationStr = StringArgumentType.getString(context, "duration")
                                                    val buyoutPrice = DoubleArgumentType.getDouble(context, "buyoutPrice")
                                                    val durationHours = DURATIONS[durationStr]
                                                    
                                                    // This check repeats the one in the shorter branch
                                                    // because each executes block is the handler for its
                                                    // own node and shares nothing with the other.
                                                    if (durationHours == null) {
                                                        player.method_7353(
                                                            class_2561.method_43470("Invalid duration! Use: 1h, 6h, 12h, 24h, or 72h")
                                                                .method_27692(class_124.field_1061),
                                                            false
                                                        )
                                                        return@executes 0
                                                    }
                                                    
                                                    sellItem(player, startPrice, AuctionType.BID, buyoutPrice, durationHours)
                                                    1
                                                }
                                        )
                                )
                        )
                )
                // /ah selling - View your selling listings
                .then(
                    class_2170.method_9247("selling")
                        .executes { context ->
                            val player = context.source.method_44023()
                            if (player != null) {
                                MyAuctionsGui(player).open()
                            }
                            1
                        }
                )
                // /ah expired - View expired/won items
                .then(
                    class_2170.method_9247("expired")
                        .executes { context ->
                            val player = context.source.method_44023()
                            if (player != null) {
                                ExpiredItemsGui(player).open()
                            }
                            1
                        }
                )
                // /ah help - Show commands
                .then(
                    class_2170.method_9247("help")
                        .executes { context ->
                            val player = context.source.method_44023() ?: return@executes 0
                            // showHelp reads the config when it runs, so its Max listings line
                            // shows the value from the most recent reload.
                            showHelp(player)
                            1
                        }
                )
                // /ah search <term> - Search for items by name
                .then(
                    class_2170.method_9247("search")
                        .then(
                            class_2170.method_9244("term", StringArgumentType.greedyString())
                                .executes { context ->
                                    val player = context.source.method_44023() ?: return@executes 0
                                    // greedyString takes the rest of the input, spaces included,
                                    // so /ah search iron sword gives the term iron sword.
                                    val term = StringArgumentType.getString(context, "term")
                                    // Only searchQuery is passed by name, so any other constructor
                                    // parameters of the browse GUI keep their defaults.
                                    AuctionBrowseGui(player, searchQuery = term).open()
                                    1
                                }
                        )
                )
                // /ah reload (admin)
                .then(
                    class_2170.method_9247("reload")
                        .requires { it.method_9259(4) }
                        .executes { context ->
                            PokeAuctions.config = AuctionConfig.load()
                            // Replacing PokeAuctions.config changes what sellItem and showHelp
                            // read on their next call. The database, auctionManager and economy
                            // built at server start are not rebuilt here.
                            context.source.method_45068(
                                class_2561.method_43470("Config reloaded!").method_27692(class_124.field_1060)
                            )
                            1
                        }
                )
        )

        // /auction alias
        dispatcher.register(
            class_2170.method_9247("auction")
                .executes(dispatcher.root.getChild("ah")?.command)
                .redirect(dispatcher.root.getChild("ah"))
        )
        
        // /auctionhouse alias
        dispatcher.register(
            class_2170.method_9247("auctionhouse")
                .executes(dispatcher.root.getChild("ah")?.command)
                .redirect(dispatcher.root.getChild("ah"))
        )
    }

    /**
     * Checks run in a fixed order: empty hand, then the buyout rule, then the manager. Each
     * rejection sends a single error message and returns without touching the inventory.
     * createAuction returns a Result, so manager failures reach the player through onFailure with
     * the exception message, or a generic text when that message is null.
     */
    private fun sellItem(player: class_3222, price: Double, type: AuctionType, buyoutPrice: Double?, durationHours: Int?) {
        val config = PokeAuctions.config
        // The stack is read once, and the same main-hand slot is the one cleared after a
        // successful listing.
        val heldItem = player.method_5998(class_1268.field_5808)

        if (heldItem.method_7960()) {
            player.method_7353(
                class_2561.method_43470("Hold an item in your main hand to sell it!")
                    .method_27692(class_124.field_1061),
                false
            )
            return
        }

        // Equal prices are rejected too: a start of 10 with a buyout of 10 fails, while a buyout
        // of 10.01 passes. Buy It Now and bids without a buyout pass null, which skips this check.
        if (buyoutPrice != null && buyoutPrice <= price) {
            player.method_7353(
                class_2561.method_43470("Buyout price must be higher than starting price!")
                    .method_27692(class_124.field_1061),
                false
            )
            return
        }

        // Only /ah sell reaches here with null and so uses the configured duration. /ah bid always
        // supplies 1, 6, 12, 24 or 72 from DURATIONS.
        val actualDurationHours = durationHours ?: config.auctionDurationHours
        // Nothing has been taken from the player before this call, so a failed listing leaves the
        // held item where it was.
        val result = PokeAuctions.auctionManager.createAuction(player, heldItem.method_7972(), type, price, buyoutPrice, actualDurationHours)

        // The hand slot is overwritten only inside onSuccess, after the manager has accepted the
        // listing.
        result.onSuccess { auction ->
            // Remove item from hand
            player.method_6122(class_1268.field_5808, class_1799.field_8037)

            // Any type other than BIN is labelled Auction.
            val typeStr = if (type == AuctionType.BIN) "Buy It Now" else "Auction"
            // Prices print through Double's toString after config.currencySymbol, so a price of 10
            // shows as 10.0 and 12.5 stays 12.5.
            var message = "Listed ${auction.itemName} for ${config.currencySymbol}$price ($typeStr, ${actualDurationHours}h)"
            // Example: /ah bid 10 6h 25 produces the message Listed, the item name, for the symbol
            // and 10.0 (Auction, 6h) with buyout at the symbol and 25.0.
            if (buyoutPrice != null) {
                message += " with buyout at ${config.currencySymbol}$buyoutPrice"
            }
            player.method_7353(
                class_2561.method_43470(message).method_27692(class_124.field_1060),
                false
            )
        }.onFailure { e ->
            player.method_7353(
                class_2561.method_43470(e.message ?: "Failed to create auction").method_27692(class_124.field_1061),
                false
            )
        }
    }

    /**
     * Each help line is sent as its own message, in this fixed order. The duration text below is
     * written out by hand, so it has to be edited along with the DURATIONS keys.
     */
    private fun showHelp(player: class_3222) {
        val config = PokeAuctions.config
        
        player.method_7353(
            class_2561.method_43470("=== PokeGold Auctions Help ===")
                .method_27695(class_124.field_1065, class_124.field_1067),
            false
        )
        player.method_7353(
            class_2561.method_43470("/ah - Browse the auction house")
                .method_27692(class_124.field_1054),
            false
        )
        player.method_7353(
            class_2561.method_43470("/ah sell <price> - List item for instant buy")
                .method_27692(class_124.field_1054),
            false
        )
        player.method_7353(
            class_2561.method_43470("/ah bid <price> <duration> [buyout]")
                .method_27692(class_124.field_1054),
            false
        )
        player.method_7353(
            class_2561.method_43470("  Durations: 1h, 6h, 12h, 24h, 72h")
                .method_27692(class_124.field_1080),
            false
        )
        player.method_7353(
            class_2561.method_43470("/ah selling - View your active listings")
                .method_27692(class_124.field_1054),
            false
        )
        player.method_7353(
            class_2561.method_43470("/ah expired - Claim expired/won items")
                .method_27692(class_124.field_1054),
            false
        )
        player.method_7353(
            class_2561.method_43470("/ah search <term> - Search for items")
                .method_27692(class_124.field_1054),
            false
        )
        // This is the only config value shown in the help, and it is read when the help is
        // requested.
        player.method_7353(
            class_2561.method_43470("Max listings: ${config.maxListingsPerPlayer}")
                .method_27692(class_124.field_1063),
            false
        )
    }
}
