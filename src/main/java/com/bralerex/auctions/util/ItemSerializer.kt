package com.bralerex.auctions.util

import net.minecraft.class_1799
import net.minecraft.class_2522
import net.minecraft.class_7225

/**
 * Stores item stacks as SNBT text. An empty stack cannot be serialized (method_57358 throws), and
 * text that is not a valid item gives the empty stack back.
 */
object ItemSerializer {
    fun serialize(stack: class_1799, registries: class_7225.class_7874): String =
        stack.method_57358(registries).toString()

    fun deserialize(snbt: String, registries: class_7225.class_7874): class_1799 =
        class_1799.method_57359(registries, class_2522.method_10718(snbt))
}
