// Stand-in for Brigadier's double and string argument types, with Brigadier's error texts.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.CommandContext
import com.mojang.brigadier.CommandSyntaxException
import com.mojang.brigadier.StringReader

/**
 * Brigadier's ArgumentType also has suggestion and example methods with default bodies; this stub
 * keeps only parse.
 */
interface ArgumentType<T> { fun parse(reader: StringReader): T }

class DoubleArgumentType private constructor(private val minimum: Double) : ArgumentType<Double> {
    override fun parse(reader: StringReader): Double {
        val start = reader.cursor
        val text = reader.readWhile { it in '0'..'9' || it == '.' || it == '-' }
        if (text.isEmpty()) throw CommandSyntaxException("Expected double")
        val value = text.toDoubleOrNull() ?: throw CommandSyntaxException("Invalid double '$text'").also { reader.cursor = start }
        if (value < minimum) throw CommandSyntaxException("Double must not be less than $minimum, found $value").also { reader.cursor = start }
        return value
    }

    companion object {
        fun doubleArg(min: Double) = DoubleArgumentType(min)
        fun getDouble(context: CommandContext<*>, name: String): Double = context.getArgument(name, Double::class.javaObjectType)
    }
}

class StringArgumentType private constructor(private val greedy: Boolean) : ArgumentType<String> {
    override fun parse(reader: StringReader) =
        if (greedy) reader.readWhile { true }
        else reader.readWhile { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' || it in "_-.+" }

    companion object {
        fun word() = StringArgumentType(false)
        fun greedyString() = StringArgumentType(true)
        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
