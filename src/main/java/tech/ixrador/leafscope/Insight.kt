package tech.ixrador.leafscope

/** A single observation drawn from the numbers, with a [title], a [body]
 *  and a [nextStep] to take. */
data class Insight(val id: String, val title: String, val body: String, val nextStep: String)
