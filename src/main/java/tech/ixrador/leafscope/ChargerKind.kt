package tech.ixrador.leafscope

/** Charger class of a station. */
enum class ChargerKind {
    /**
     * Declaration order fixes ordinal values; reordering changes ordinal-based comparisons.
     */
    DC_FAST,
    LEVEL2;
}
