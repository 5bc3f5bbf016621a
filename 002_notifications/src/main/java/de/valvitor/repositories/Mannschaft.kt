package de.valvitor.repositories

// spieler: the players' names, by which the member's own teams are recognised.
data class Mannschaft(val mannschaft: String, val slug: String, val spieler: List<String>)
