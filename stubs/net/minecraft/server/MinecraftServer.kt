// Stand-in for the Minecraft dedicated server with Fabric, and the console start: reads
// fabric.mod.json, creates the entrypoints, fires command registration and the lifecycle events,
// then runs typed lines as players (see README.md).
package net.minecraft.server

import com.bralerex.auctions.PokeAuctions
import com.google.gson.JsonParser
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.CommandSyntaxException
import eu.pb4.sgui.api.ClickType
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.*
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class MinecraftServer(private val mods: Set<String>, private val dir: Path, private val client: Boolean = false) : Executor {
    private val playerManager = class_3324()
    private val dispatcher = CommandDispatcher<class_2168>()
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    /** Queues a task for the server thread, which runs it before its next line (see main). */
    override fun execute(command: Runnable) {
        tasks.add(command)
    }

    fun method_3760() = playerManager

    fun start() {
        FabricLoader.mods = mods
        FabricLoader.gameDir = dir
        listOf(CommandRegistrationCallback.EVENT, ServerLifecycleEvents.SERVER_STARTED, ServerLifecycleEvents.SERVER_STOPPING)
            .forEach { it.listeners.clear() }
        val entrypoints = javaClass.getResourceAsStream("/fabric.mod.json")!!.reader()
            .use { JsonParser.parseReader(it) }.asJsonObject.getAsJsonObject("entrypoints")
        fun create(side: String) = entrypoints.getAsJsonArray(side).map { Class.forName(it.asString).getDeclaredConstructor().newInstance() }
        create("main").forEach { (it as ModInitializer).onInitialize() }
        // A dedicated server under Fabric Loader never runs client entrypoints. This one runs them
        // after the main ones when client is true.
        if (client) create("client").forEach { (it as ClientModInitializer).onInitializeClient() }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, class_7157(), class_2170.class_5364.field_25419)
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this)
    }

    /** The online player of that name; joins a new one. */
    fun player(name: String) = playerManager.players.values.firstOrNull { it.method_5477().string == name }
        ?: class_3222(name).also { playerManager.players[it.uuid] = it }

    /** Runs the queued tasks, then one console line; false once the server has stopped. */
    fun run(line: String): Boolean {
        generateSequence { tasks.poll() }.forEach { it.run() }
        val words = line.trim().split(" ", limit = 5)
        when (words[0]) {
            "" -> {}
            "stop" -> {
                ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this)
                return false
            }
            "give" -> {
                val stack = class_1799(class_1792.of(words[2]), words.getOrNull(3)?.toInt() ?: 1)
                words.getOrNull(4)?.let { stack.method_57379(class_9334.field_49628, class_9279.method_57456(class_2522.method_10718(it))) }
                player(words[1]).method_31548().method_7394(stack)
            }
            "money" -> player(words[1]).method_5667().let {
                PokeAuctions.economy.deposit(it, words[2].toDouble())
                println("${words[1]} has ${PokeAuctions.economy.getBalance(it)}")
            }
            "gui" -> println(player(words[1]).gui?.render() ?: "no menu open")
            "click" -> words[2].toInt().let { player(words[1]).gui?.getSlot(it)?.guiCallback?.click(it, ClickType.MOUSE_LEFT, class_1713.field_7790) }
            "inv" -> player(words[1]).let { p ->
                p.method_31548().slots.forEachIndexed { i, s -> if (!s.method_7960()) println("  $i: ${s.method_57358(p.method_56673())}") }
            }
            "op" -> player(words[1]).permissionLevel = 4
            "quit" -> player(words[1]).let { it.gui?.close(); playerManager.players.remove(it.uuid) }
            else -> player(words[0]).let { p ->
                try {
                    dispatcher.execute(line.trim().substringAfter(' ').removePrefix("/"), class_2168(p))
                } catch (e: CommandSyntaxException) {
                    p.method_7353(class_2561.method_43470(e.message!!), false)
                }
            }
        }
        return true
    }
}

fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = MinecraftServer(option("--mods")?.split(',')?.toSet() ?: emptySet(), Path.of(option("--dir") ?: "run"), "--client" in args)
    server.start()
    // Lines are read on their own thread; the server thread runs an empty line (a tick) every 50 ms.
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        do { val line = readLine() ?: "stop"; lines.put(line) } while (line != "stop")
    }
    do {
        val line = lines.poll(50, TimeUnit.MILLISECONDS) ?: ""
        val running = try { server.run(line) } catch (e: Exception) { e.printStackTrace(); line != "stop" }
    } while (running)
}
