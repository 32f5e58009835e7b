package tech.ixrador.leafscope

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.MapTileIndex

/**
 * Builds an osmdroid [ITileSource] for the user's chosen provider.
 *
 * The keyed providers build their tile URL with the user's token/key. We use osmdroid's
 * own caching/download pipeline so we never hand-roll tile fetching.
 */
object MapTileSources {
    /** Max zoom for the Esri sources; osmdroid overzooms their tiles beyond this. */
    const val ESRI_MAX_ZOOM = 16

    /** Max zoom for the keyed providers. */
    private const val MAX_ZOOM = 19

    /**
     * A reference overlay (roads, borders, place names) drawn on top of the basemap.
     * Only the Esri dark basemap has one; null for other providers.
     */
    fun referenceSourceFor(provider: MapProvider): ITileSource? =
        if (provider == MapProvider.ESRI_DARK) esriSource("EsriDarkReference", ".png", reference = true) else null

    /**
     * Token and key are not checked here, and a blank one still yields a source.
     * MapTileUrls.hasKey tells whether they are usable.
     */
    fun forProvider(
        provider: MapProvider,
        mapboxToken: String,
        hereApiKey: String,
    ): ITileSource = when (provider) {
        MapProvider.OSM -> TileSourceFactory.MAPNIK

        // No-key dark basemap.
        MapProvider.ESRI_DARK -> esriSource("EsriDarkBase", ".jpg", reference = false)

        // The 256 tile size must match the /tiles/256/ segment in the Mapbox URL. Every tile URL
        // comes from getTileURLString.
        MapProvider.MAPBOX -> object : OnlineTileSourceBase(
            "MapboxDark", 0, MAX_ZOOM, 256, ".png",
            arrayOf("https://api.mapbox.com/"),
        ) {
            // The token is captured when the source is built, so a changed token needs a new
            // source from forProvider.
            override fun getTileURLString(pMapTileIndex: Long): String =
                MapTileUrls.mapbox(
                    MapTileIndex.getZoom(pMapTileIndex),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex),
                    mapboxToken,
                )
        }

        MapProvider.HERE -> object : OnlineTileSourceBase(
            "HereNight", 0, MAX_ZOOM, 256, ".png",
            arrayOf("https://maps.hereapi.com/"),
        ) {
            override fun getTileURLString(pMapTileIndex: Long): String =
                MapTileUrls.here(
                    MapTileIndex.getZoom(pMapTileIndex),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex),
                    hereApiKey,
                )
        }
    }

    /**
     * Base and reference get distinct names so osmdroid keeps their cached tiles apart. The base
     * is .jpg, while the overlay is .png to keep transparency.
     */
    private fun esriSource(name: String, imageEnding: String, reference: Boolean): ITileSource =
        object : OnlineTileSourceBase(name, 0, ESRI_MAX_ZOOM, 256, imageEnding, arrayOf("https://server.arcgisonline.com/")) {
            override fun getTileURLString(pMapTileIndex: Long): String {
                val z = MapTileIndex.getZoom(pMapTileIndex)
                val x = MapTileIndex.getX(pMapTileIndex)
                val y = MapTileIndex.getY(pMapTileIndex)
                // The reference flag alone selects the overlay URL over the base URL.
                return if (reference) MapTileUrls.esriDarkReference(z, x, y) else MapTileUrls.esriDarkBase(z, x, y)
            }
        }
}
