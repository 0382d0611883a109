/*
 * Turns the money moves of the auctions into calls on whichever economy mod is loaded, chosen once
 * by create() from the PokeAuctions flags. Callers keep the handler it returns and call it through
 * the interface only. Amounts arrive as Double and go to both mods through BigDecimal.valueOf,
 * which uses the double's shortest decimal form, so 9.4 is passed as 9.4. Only withdraw reports
 * whether money moved; deposit returns nothing.
 */
package com.bralerex.auctions.economy

import com.bralerex.auctions.PokeAuctions
import com.kingpixel.ultraeconomy.api.UltraEconomyApi
import com.kingpixel.ultraeconomy.config.Currencies
import net.impactdev.impactor.api.economy.EconomyService
import java.math.BigDecimal
import java.util.UUID

/**
 * Moves money through the economy mod that is loaded: Impactor first, else UltraEconomy. With
 * neither, no money moves: every balance is 0 and every withdrawal is refused.
 */
interface EconomyHandler {
    fun getBalance(uuid: UUID): Double
    fun withdraw(uuid: UUID, amount: Double): Boolean
    fun deposit(uuid: UUID, amount: Double)

    companion object {
        // The order of the checks decides the winner: with both mods loaded, Impactor is used.
        fun create(): EconomyHandler = when {
            PokeAuctions.hasImpactor -> ImpactorEconomy()
            PokeAuctions.hasUltraEconomy -> UltraEconomy()
            else -> {
                PokeAuctions.LOGGER.warn("Neither Impactor nor UltraEconomy is loaded: no money will move")
                NoEconomy()
            }
        }
    }
}

/** The primary currency of Impactor's accounts. */
private class ImpactorEconomy : EconomyHandler {
    /**
     * join() blocks the calling thread until the account lookup completes.
     */
    private fun account(uuid: UUID) = EconomyService.instance().account(uuid).join()

    override fun getBalance(uuid: UUID) = account(uuid).balance().toDouble()
    override fun withdraw(uuid: UUID, amount: Double) = account(uuid).withdraw(BigDecimal.valueOf(amount)).successful()
    override fun deposit(uuid: UUID, amount: Double) {
        account(uuid).deposit(BigDecimal.valueOf(amount))
    }
}

/** UltraEconomy's default currency. */
private class UltraEconomy : EconomyHandler {
    /**
     * A getter, so the default currency id is read on every call rather than once when the handler
     * is built.
     */
    private val currency get() = Currencies.DEFAULT_CURRENCY.id

    override fun getBalance(uuid: UUID) = UltraEconomyApi.getBalance(uuid, currency).toDouble()
    override fun withdraw(uuid: UUID, amount: Double) = UltraEconomyApi.withdraw(uuid, currency, BigDecimal.valueOf(amount))
    override fun deposit(uuid: UUID, amount: Double) {
        UltraEconomyApi.deposit(uuid, currency, BigDecimal.valueOf(amount))
    }
}

/**
 * Because withdraw is always false, any step that must charge first, such as a listing fee or a
 * purchase, is refused.
 */
private class NoEconomy : EconomyHandler {
    override fun getBalance(uuid: UUID) = 0.0
    override fun withdraw(uuid: UUID, amount: Double) = false
    override fun deposit(uuid: UUID, amount: Double) {}
}
