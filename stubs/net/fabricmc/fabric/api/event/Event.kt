// Stand-in for Fabric API's event: listeners in order, called through invoker().
package net.fabricmc.fabric.api.event

class Event<T>(private val invokerOf: (List<T>) -> T) {
    val listeners = mutableListOf<T>()
    fun register(listener: T) { listeners += listener }
    fun invoker() = invokerOf(listeners.toList())
}
