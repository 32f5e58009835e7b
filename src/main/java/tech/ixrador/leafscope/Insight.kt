package tech.ixrador.leafscope

/** A single observation drawn from the numbers, with a [title], a [body]
 *  and a [meaning] that interprets it. */
data class Insight(val id: String, val title: String, val body: String, val meaning: String)
