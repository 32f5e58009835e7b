package tech.ixrador.leafscope

// Pure decision for which hero tier the UI should render.
internal object HeroGate {
    enum class Tier { BITMAP, LIVE_3D }

    /**
     * LIVE_3D only when all three hold; any failing condition falls back to BITMAP.
     */
    fun tier(enabled: Boolean, latchedOff: Boolean, packReady: Boolean): Tier =
        if (enabled && !latchedOff && packReady) Tier.LIVE_3D else Tier.BITMAP

    // Latch 3D off whenever an attempt is still pending.
    fun shouldLatchOff(attemptPending: Boolean): Boolean = attemptPending
}
