package tech.ixrador.leafscope

/**
 * Pure, Android-free tile URL builders — kept here so the exact providers and URLs
 * the app requests are trivially auditable and unit-testable.
 */
object MapTileUrls {
    // Path suffix (after the tile prefix) kept as a constant so the exact URL is testable.
    const val MAPBOX_STYLE_PATH = "mapbox/dark-v11"
    const val HERE_STYLE = "explore.night"

    /**
     * Esri's ArcGIS tile path puts row before column (z/y/x), unlike the Mapbox and HERE paths
     * (z/x/y).
     */
    fun esriDarkBase(z: Int, x: Int, y: Int): String =
        "https://server.arcgisonline.com/ArcGIS/rest/services/Canvas/World_Dark_Gray_Base/MapServer/tile/$z/$y/$x"

    /**
     * The Esri dark *reference* overlay — road lines, political borders and place names,
     * drawn on top of the dark base.
     */
    fun esriDarkReference(z: Int, x: Int, y: Int): String =
        "https://server.arcgisonline.com/ArcGIS/rest/services/Canvas/World_Dark_Gray_Reference/MapServer/tile/$z/$y/$x"

    /**
     * The token is appended as-is as a query parameter, with no encoding.
     */
    fun mapbox(z: Int, x: Int, y: Int, accessToken: String): String =
        "https://api.mapbox.com/styles/v1/$MAPBOX_STYLE_PATH/tiles/256/$z/$x/$y?access_token=$accessToken"

    fun here(z: Int, x: Int, y: Int, apiKey: String): String =
        "https://maps.hereapi.com/v3/base/mc/$z/$x/$y/png?style=$HERE_STYLE&apiKey=$apiKey"

    /** True for the providers that can't render without a user-supplied key. */
    fun needsKey(provider: MapProvider): Boolean = when (provider) {
        // No else branch, so adding a provider forces a decision here.
        MapProvider.MAPBOX, MapProvider.HERE -> true
        MapProvider.ESRI_DARK, MapProvider.OSM -> false
    }

    /** Whether [provider] currently has the key it needs (no-key providers always do). */
    fun hasKey(provider: MapProvider, mapboxToken: String, hereApiKey: String): Boolean = when (provider) {
        // isNotBlank, so a whitespace-only token counts as missing.
        MapProvider.MAPBOX -> mapboxToken.isNotBlank()
        MapProvider.HERE -> hereApiKey.isNotBlank()
        MapProvider.ESRI_DARK, MapProvider.OSM -> true
    }

    /**
     * No-key providers get an empty message.
     */
    fun missingKeyMessage(provider: MapProvider): String = when (provider) {
        MapProvider.MAPBOX -> "Mapbox needs your access token — add it in Settings."
        MapProvider.HERE -> "HERE needs your API key — add it in Settings."
        else -> ""
    }
}
