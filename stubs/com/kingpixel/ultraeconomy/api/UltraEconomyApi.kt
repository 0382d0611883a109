// Stand-in for UltraEconomy's static API: in-memory balances per player and currency; a withdrawal
// beyond the balance fails and changes nothing.
package com.kingpixel.ultraeconomy.api

import java.math.BigDecimal
import java.util.UUID

object UltraEconomyApi {
    private val balances = HashMap<Pair<UUID, String>, BigDecimal>()

    @Synchronized fun getBalance(uuid: UUID, currency: String): BigDecimal = balances[uuid to currency] ?: BigDecimal.ZERO

    @Synchronized fun withdraw(uuid: UUID, currency: String, amount: BigDecimal): Boolean {
        val balance = getBalance(uuid, currency)
        if (amount > balance) return false
        balances[uuid to currency] = balance - amount
        return true
    }

    @Synchronized fun deposit(uuid: UUID, currency: String, amount: BigDecimal): Boolean {
        balances[uuid to currency] = getBalance(uuid, currency) + amount
        return true
    }
}
