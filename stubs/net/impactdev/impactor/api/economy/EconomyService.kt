// Stand-in for Impactor's economy API: in-memory accounts in the primary currency; a withdrawal
// beyond the balance fails and changes nothing. Account and EconomyTransaction sit in this package.
package net.impactdev.impactor.api.economy

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class EconomyService private constructor() {
    private val accounts = ConcurrentHashMap<UUID, Account>()
    fun account(uuid: UUID): CompletableFuture<Account> = CompletableFuture.completedFuture(accounts.computeIfAbsent(uuid) { Account() })

    companion object {
        private val INSTANCE = EconomyService()
        fun instance() = INSTANCE
    }
}

class EconomyTransaction(private val success: Boolean) { fun successful() = success }

class Account {
    private var balance = BigDecimal.ZERO
    fun balance(): BigDecimal = balance

    @Synchronized fun withdraw(amount: BigDecimal) =
        EconomyTransaction(amount <= balance).also { if (it.successful()) balance -= amount }

    @Synchronized fun deposit(amount: BigDecimal) = EconomyTransaction(true).also { balance += amount }
}
