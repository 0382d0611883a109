// Stand-in for sgui's click kinds.
package eu.pb4.sgui.api

enum class ClickType { MOUSE_LEFT, MOUSE_RIGHT }
