// Stand-in for sgui's menu elements: an item with a name, lore lines and a click callback.
package eu.pb4.sgui.api.elements

import eu.pb4.sgui.api.ClickType
import net.minecraft.class_1713
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_2561

interface GuiElementInterface {
    val itemStack: class_1799
    val name: class_2561?
    val lore: List<class_2561>
    val guiCallback: ItemClickCallback?

    fun interface ItemClickCallback { fun click(index: Int, type: ClickType, action: class_1713) }
}

class GuiElement(
    override val itemStack: class_1799,
    override val name: class_2561?,
    override val lore: List<class_2561>,
    override val guiCallback: GuiElementInterface.ItemClickCallback?,
) : GuiElementInterface

class GuiElementBuilder(private val stack: class_1799) {
    private var name: class_2561? = null
    private val lore = mutableListOf<class_2561>()
    private var callback: GuiElementInterface.ItemClickCallback? = null

    constructor(item: class_1792) : this(class_1799(item, 1))

    fun setName(name: class_2561) = apply { this.name = name }
    fun addLoreLine(line: class_2561) = apply { lore += line }
    fun setCallback(callback: GuiElementInterface.ItemClickCallback) = apply { this.callback = callback }
    /**
     * Name and lore stay in their own fields here, whereas sgui's build() writes them onto the
     * copied stack.
     */
    fun build() = GuiElement(stack.method_7972(), name, lore.toList(), callback)

    companion object { fun from(stack: class_1799) = GuiElementBuilder(stack.method_7972()) }
}
