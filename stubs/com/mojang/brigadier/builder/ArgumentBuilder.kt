// Stand-in for Brigadier's command tree builders (see ../CommandDispatcher.kt).
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.CommandNode
import com.mojang.brigadier.SuggestionProvider
import com.mojang.brigadier.arguments.ArgumentType
import java.util.function.Predicate

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    private val arguments = mutableListOf<ArgumentBuilder<S, *>>()
    private var command: Command<S>? = null
    private var requirement = Predicate<S> { true }
    private var target: CommandNode<S>? = null

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as T
    /**
     * Brigadier's then throws IllegalStateException on a builder that already has a redirect
     * target, and its redirect throws when children exist. This builder accepts both and keeps the
     * children and the target together.
     */
    fun then(argument: ArgumentBuilder<S, *>) = self().also { arguments += argument }
    fun executes(command: Command<S>?) = self().also { this.command = command }
    fun requires(requirement: Predicate<S>) = self().also { this.requirement = requirement }
    fun redirect(target: CommandNode<S>?) = self().also { this.target = target }

    abstract fun build(): CommandNode<S>

    protected fun build(name: String, type: ArgumentType<*>?, suggestions: SuggestionProvider<S>?) =
        CommandNode(name, type, command, requirement, target, suggestions).also { node ->
            arguments.map { it.build() }.forEach { node.children[it.name] = it }
        }
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun build() = build(literal, null, null)
    companion object { fun <S> literal(name: String) = LiteralArgumentBuilder<S>(name) }
}

class RequiredArgumentBuilder<S, T>(private val name: String, private val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    private var suggestions: SuggestionProvider<S>? = null
    fun suggests(provider: SuggestionProvider<S>) = also { suggestions = provider }
    override fun build() = build(name, type, suggestions)
    companion object { fun <S, T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<S, T>(name, type) }
}
