/*
 * Turns the gap between two timestamps into a short relative-age label.
 */
package tech.ixrador.leafscope

object TimeFmt {
    fun ageLabel(nowMs: Long, thenMs: Long): String {
        // A future thenMs clamps to zero and reads "just now".
        val d = (nowMs - thenMs).coerceAtLeast(0L)
        return when {
            d < 45_000L -> "just now"
            d < 90_000L -> "1 min ago"
            d < 3_600_000L -> "${d / 60_000} min ago"
            // Hours stay in use below two days, so 47 hours gives "47h ago".
            d < 172_800_000L -> "${d / 3_600_000}h ago"
            else -> "${d / 86_400_000}d ago"
        }
    }
}
