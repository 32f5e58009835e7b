/*
 * Lists the selectable basemaps, each pairing a stored preference string with a display label and
 * attribution text; fromPref turns a saved string back into an entry.
 */
package tech.ixrador.leafscope

/** Which basemap the in-app map renders. */
enum class MapProvider(val prefValue: String, val label: String, val attribution: String) {
    OSM(
        "osm",
        "OpenStreetMap",
        "© OpenStreetMap contributors",
    ),
    ESRI_DARK(
        "esri_dark",
        "Dark (Esri) — clean, no key needed",
        "Esri, HERE, Garmin, © OpenStreetMap contributors, and the GIS User Community",
    ),
    MAPBOX(
        "mapbox",
        "Mapbox dark — your token",
        "© Mapbox © OpenStreetMap contributors",
    ),
    HERE(
        "here",
        "HERE — your API key",
        "© HERE",
    ),
    ;

    companion object {
        /**
         * Matches prefValue exactly, so null, an unknown value or a differently cased string all
         * fall back to ESRI_DARK.
         */
        fun fromPref(value: String?): MapProvider =
            entries.firstOrNull { it.prefValue == value } ?: ESRI_DARK
    }
}
