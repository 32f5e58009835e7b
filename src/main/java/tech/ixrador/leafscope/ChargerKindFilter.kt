package tech.ixrador.leafscope

/** User-facing DC-fast-vs-level-2 preference. */
enum class ChargerKindFilter { ALL, FAST_ONLY, LEVEL2_ONLY }
