// Stand-in for the Minecraft 1.21.1 classes the mod calls, by their intermediary names (Yarn names in
// ../shared/mappings.md). Only the called members, enough for the mod to run on the console server.
@file:Suppress("ClassName", "FunctionName", "UNCHECKED_CAST")

package net.minecraft

import eu.pb4.sgui.api.gui.SimpleGui
import net.kyori.adventure.nbt.CompoundBinaryTag
import net.kyori.adventure.nbt.TagStringIO
import java.util.UUID

/** Formatting; the console prints no colours, so the stand-in text keeps no style. */
enum class class_124 { field_1054, field_1060, field_1061, field_1063, field_1065, field_1067, field_1080 }


open class class_2561(val string: String) {
    companion object { fun method_43470(text: String) = class_5250(text) }
}

class class_5250(text: String) : class_2561(text) {
    fun method_27692(format: class_124) = this
    fun method_27695(vararg formats: class_124) = this
}

class class_2960(val namespace: String, val path: String) {
    companion object { fun method_60655(namespace: String, path: String) = class_2960(namespace, path) }
    override fun toString() = "$namespace:$path"
}

enum class class_1268 { field_5808 }
enum class class_1713 { field_7790 }
enum class class_3419 { field_15250 }

/** Item: one instance per id; the name is made from the id ("diamond_sword" shows as "Diamond Sword"). */
class class_1792 private constructor(private val id: String) {
    val name = id.substringAfter(':').split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
    override fun toString() = id

    companion object {
        private val items = HashMap<String, class_1792>()
        @Synchronized fun of(id: String) = (if (':' in id) id else "minecraft:$id").let { items.getOrPut(it) { class_1792(it) } }
    }
}

object class_1802 {
    val field_8157 = class_1792.of("black_stained_glass_pane")
    val field_8879 = class_1792.of("red_stained_glass_pane")
    val field_8871 = class_1792.of("gray_stained_glass_pane")
    val field_8695 = class_1792.of("gold_ingot")
    val field_8626 = class_1792.of("tnt")
    val field_8733 = class_1792.of("emerald_block")
    val field_8797 = class_1792.of("coal_block")
    val field_8397 = class_1792.of("gold_nugget")
    val field_8713 = class_1792.of("coal")
    val field_8448 = class_1792.of("name_tag")
    val field_8236 = class_1792.of("spectral_arrow")
    val field_8594 = class_1792.of("iron_door")
    val field_8107 = class_1792.of("arrow")
    val field_8077 = class_1792.of("barrier")
    val field_8529 = class_1792.of("book")
    val field_8106 = class_1792.of("chest")
    val field_8466 = class_1792.of("ender_chest")
    val field_8788 = class_1792.of("oak_sign")
}

/** Component type; the stand-in knows custom data only. */
class class_9331<T>(val id: String)

object class_9334 { val field_49628 = class_9331<class_9279>("minecraft:custom_data") }

class class_9279 private constructor(private val nbt: class_2487) {
    fun method_57461() = nbt
    companion object { fun method_57456(nbt: class_2487) = class_9279(nbt) }
}

/** NBT, handed on to adventure-nbt, whose compounds are immutable (so copies are free). */
open class class_2520

class class_2487(val tag: CompoundBinaryTag) : class_2520() {
    fun method_10562(key: String) = class_2487(tag.getCompound(key))
    fun method_33133() = tag.size() == 0
    fun method_10558(key: String) = tag.getString(key)
    fun method_10550(key: String) = tag.getInt(key)
    fun method_10577(key: String) = tag.getBoolean(key)
    override fun toString(): String = TagStringIO.get().asString(tag)
}

object class_2522 {
    fun method_10718(snbt: String) = class_2487(TagStringIO.get().asCompound(snbt))
}

interface class_7225 { interface class_7874 }
interface class_5455 : class_7225.class_7874

class class_1799(private val item: class_1792, private val count: Int) {
    private val components = HashMap<class_9331<*>, Any>()

    /**
     * Minecraft's copy of an empty stack gives the shared empty stack. This one always makes a new
     * stack with the same item, count and components.
     */
    fun method_7972() = class_1799(item, count).also { it.components += components }
    fun method_7960() = count <= 0 || item.toString() == "minecraft:air"
    fun method_7909() = item
    fun method_7964(): class_2561 = class_2561.method_43470(item.name)
    fun method_7947() = count
    fun <T> method_57824(type: class_9331<T>) = components[type] as T?
    fun <T> method_57379(type: class_9331<T>, value: T?) = (if (value == null) components.remove(type) else components.put(type, value)) as T?

    fun method_57358(registries: class_7225.class_7874): class_2520 {
        check(!method_7960()) { "Cannot encode empty ItemStack" }
        val tag = CompoundBinaryTag.builder().putString("id", item.toString()).putInt("count", count)
        method_57824(class_9334.field_49628)?.let {
            tag.put("components", CompoundBinaryTag.builder().put(class_9334.field_49628.id, it.method_57461().tag).build())
        }
        return class_2487(tag.build())
    }

    companion object {
        val field_8037 = class_1799(class_1792.of("air"), 0)

        fun method_57359(registries: class_7225.class_7874, nbt: class_2487): class_1799 {
            if (nbt.method_10558("id").isEmpty()) return field_8037
            val stack = class_1799(class_1792.of(nbt.method_10558("id")), nbt.method_10550("count"))
            val data = nbt.method_10562("components").method_10562(class_9334.field_49628.id)
            if (!data.method_33133()) stack.method_57379(class_9334.field_49628, class_9279.method_57456(data))
            return stack
        }
    }
}

/** The 36 main slots; slot 0 is the selected hotbar slot, the main hand. */
class class_1661 {
    val slots = Array(36) { class_1799.field_8037 }
    fun method_7376() = slots.indexOfFirst { it.method_7960() }
    /**
     * Minecraft's inventory first tops up stacks of the same item and shrinks the given stack as
     * it goes. Here the given stack object goes whole into the first empty slot, unmerged and
     * unchanged.
     */
    fun method_7394(stack: class_1799): Boolean {
        val slot = method_7376()
        if (slot == -1 || stack.method_7960()) return false
        slots[slot] = stack
        return true
    }
}

class class_3414(val id: String)

interface class_6880<T> {
    fun comp_349(): T
    class class_6883<T>(private val value: T) : class_6880<T> { override fun comp_349() = value }
}

object class_3417 {
    val field_14627 = class_3414("entity.experience_orb.pickup")
    val field_14709 = class_3414("entity.player.levelup")
    val field_15015 = class_6880.class_6883(class_3414("ui.button.click"))
}

class class_3917(val rows: Int) {
    companion object {
        val field_18666 = class_3917(4)
        val field_17327 = class_3917(6)
    }
}

/** A player: chat is kept and printed without § codes; the open menu is recorded here. */
class class_3222(private val name: String) {
    val uuid: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    val messages = mutableListOf<String>()
    var permissionLevel = 0
    var gui: SimpleGui? = null
    private val inventory = class_1661()

    fun method_5667() = uuid
    fun method_5477() = class_2561.method_43470(name)
    /**
     * The overlay flag is ignored. Minecraft shows an overlay message above the hotbar rather than
     * in chat, but here every message is stored and printed alike.
     */
    fun method_7353(text: class_2561, overlay: Boolean) {
        messages += plain(text.string)
        println("[$name] ${plain(text.string)}")
    }
    fun method_56673(): class_5455 = REGISTRIES
    /**
     * The hand argument is ignored, so any hand gives slot 0, and setting a hand always writes
     * slot 0.
     */
    fun method_5998(hand: class_1268) = inventory.slots[0]
    fun method_6122(hand: class_1268, stack: class_1799) { inventory.slots[0] = stack }
    fun method_31548() = inventory
    /**
     * The body is empty, so no sound is played or recorded, unlike Minecraft, which sends the
     * sound to the player.
     */
    fun method_17356(sound: class_3414, category: class_3419, volume: Float, pitch: Float) {}

    companion object {
        private val REGISTRIES = object : class_5455 {}
        fun plain(text: String) = text.replace(Regex("§."), "")
    }
}

class class_3324 {
    val players = LinkedHashMap<UUID, class_3222>()
    fun method_14602(uuid: UUID?) = players[uuid]
}

/** A command source: a player, or the console (null player, level 4). */
class class_2168(private val player: class_3222?) {
    fun method_44023() = player
    fun method_9259(level: Int) = (player?.permissionLevel ?: 4) >= level
    fun method_45068(text: class_2561) = player?.method_7353(text, false) ?: println(class_3222.plain(text.string))
}

class class_7157

object class_2170 {
    enum class class_5364 { field_25419 }
    fun method_9247(name: String) = com.mojang.brigadier.builder.LiteralArgumentBuilder.literal<class_2168>(name)
    fun <T> method_9244(name: String, type: com.mojang.brigadier.arguments.ArgumentType<T>) =
        com.mojang.brigadier.builder.RequiredArgumentBuilder.argument<class_2168, T>(name, type)
}
