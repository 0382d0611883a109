// Stand-in for Brigadier 1.3.10 (the command parser bundled with Minecraft): a small working
// dispatcher for literals, arguments, requires, redirect and executes, with Brigadier's error texts.
// Its node, context, suggestion and exception classes sit in this one package.
package com.mojang.brigadier

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import java.util.concurrent.CompletableFuture
import java.util.function.Predicate

fun interface Command<S> { fun run(context: CommandContext<S>): Int }

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}

class Suggestions(val list: List<String>)

class SuggestionsBuilder(val input: String, val start: Int) {
    private val result = mutableListOf<String>()
    fun suggest(text: String) = apply { result += text }
    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(Suggestions(result))
}

/**
 * Brigadier's getMessage adds the cursor position and the input up to it, marked with "<--[HERE]".
 * This exception keeps only the bare text, so chat shows just that.
 */
class CommandSyntaxException(message: String) : Exception(message)

class StringReader(val string: String) {
    var cursor = 0
    fun canRead() = cursor < string.length
    fun peek() = string[cursor]
    fun readWhile(test: (Char) -> Boolean): String {
        val start = cursor
        while (canRead() && test(peek())) cursor++
        return string.substring(start, cursor)
    }
}

class CommandContext<S>(val source: S, private val arguments: Map<String, Any>) {
    fun <V> getArgument(name: String, clazz: Class<V>): V =
        clazz.cast(arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command"))
}

class CommandNode<S>(
    val name: String,
    val argument: ArgumentType<*>?,
    val command: Command<S>?,
    val requirement: Predicate<S>,
    val redirect: CommandNode<S>?,
    val suggestions: SuggestionProvider<S>?,
) {
    val children = LinkedHashMap<String, CommandNode<S>>()
    fun getChild(name: String) = children[name]

    /** A literal that matches the next word hides the arguments, as in Brigadier. */
    fun relevant(reader: StringReader): List<CommandNode<S>> {
        val word = reader.string.substring(reader.cursor).substringBefore(' ')
        return children[word]?.takeIf { it.argument == null }?.let { listOf(it) } ?: children.values.filter { it.argument != null }
    }
}

class CommandDispatcher<S> {
    val root = CommandNode<S>("", null, null, { true }, null, null)

    /**
     * Brigadier merges a literal that is already registered into the existing node. Here,
     * registering the same name a second time replaces the first node and all its children.
     */
    fun register(command: LiteralArgumentBuilder<S>) = command.build().also { root.children[it.name] = it }

    fun execute(input: String, source: S): Int {
        val reader = StringReader(input)
        val arguments = HashMap<String, Any>()
        var parent = root
        var command: Command<S>? = null
        while (reader.canRead()) {
            val start = reader.cursor
            var error: CommandSyntaxException? = null
            // Brigadier tries every relevant child and prefers the parses that succeed. This loop
            // takes the first child, in registration order, that parses up to a word boundary.
            // Later siblings are never tried, even when the rest of the input then fails.
            val next = parent.relevant(reader).filter { it.requirement.test(source) }.firstOrNull { child ->
                reader.cursor = start
                try {
                    if (child.argument == null) reader.cursor += child.name.length
                    else arguments[child.name] = child.argument.parse(reader)!!
                    if (reader.canRead() && reader.peek() != ' ')
                        throw CommandSyntaxException("Expected whitespace to end one argument, but found trailing data")
                    true
                } catch (e: CommandSyntaxException) {
                    error = e
                    false
                }
            } ?: throw error ?: CommandSyntaxException(if (parent === root) "Unknown command" else "Incorrect argument for command")
            command = next.command
            parent = next.redirect ?: next
            if (reader.canRead()) reader.cursor++
        }
        return (command ?: throw CommandSyntaxException("Unknown command")).run(CommandContext(source, arguments))
    }
}
