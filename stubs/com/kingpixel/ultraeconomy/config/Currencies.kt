// Stand-in for UltraEconomy's currency settings: the primary currency "dollars".
package com.kingpixel.ultraeconomy.config

class Currency(val id: String)

object Currencies { val DEFAULT_CURRENCY = Currency("dollars") }
