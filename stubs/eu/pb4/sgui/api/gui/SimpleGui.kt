// Stand-in for sgui's chest menu: keeps its slots and title, and records on the player that it is
// open. Opening prints it, as the console's view of the screen (panes are left out).
package eu.pb4.sgui.api.gui

import eu.pb4.sgui.api.elements.GuiElementInterface
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3917

open class SimpleGui(type: class_3917, private val player: class_3222, manipulatePlayerSlots: Boolean) {
    private val slots = arrayOfNulls<GuiElementInterface>(type.rows * 9)
    var title: class_2561 = class_2561.method_43470("")
    val isOpen get() = player.gui === this

    fun setSlot(index: Int, element: GuiElementInterface) { slots[index] = element }
    fun clearSlot(index: Int) { slots[index] = null }
    fun getSlot(index: Int) = slots.getOrNull(index)

    fun open(): Boolean {
        player.gui?.close()
        player.gui = this
        println(render())
        return true
    }

    fun close() { if (isOpen) player.gui = null }

    fun render() = buildString {
        append("== ").append(class_3222.plain(title.string)).append(" ==")
        slots.forEachIndexed { i, e ->
            if (e != null && !e.itemStack.method_7909().toString().endsWith("stained_glass_pane")) {
                val lines = listOf(e.name ?: e.itemStack.method_7964()) + e.lore
                append("\n  $i: ").append(lines.map { class_3222.plain(it.string) }.filter { it.isNotBlank() }.joinToString(" | "))
            }
        }
    }
}
