/*
 * Drives MainActivity's charger map under Robolectric against a local HTTP server that serves
 * NREL-style station data, then checks the charger rules directly. Each map test calls openMap,
 * which registers the station handler, points the app at the server through a system property,
 * grants location, saves a car snapshot and builds the activity. fix then opens the map and feeds
 * it a GPS location, and stopServer undoes all of this after each test. awaitStatus idles the main
 * looper and sleeps between idles until the status line leaves its in-progress text, so the
 * asynchronous answer has time to land. ChargerRulesTest calls Chargers, MapCluster and the
 * station cache encoding with no Android involved.
 */
package tech.ixrador.leafscope

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tech.ixrador.leafscope.stubs.LocalServer
import tech.ixrador.leafscope.stubs.NrelStations

// Cluster pins draw their count into a bitmap, which needs real text measuring.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChargerMapTest {
    /**
     * Started afresh in openMap and stopped in stopServer, so each test gets its own server and
     * handler.
     */
    private val server = LocalServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The expected row order at the default settings, nearest first; the shorter-range test drops
     * the last, farthest name.
     */
    private val inRange = listOf(
        "Pioneer Garage", "Central Library Lot", "Hollywood Fast Charge", "Sellwood Library",
        "Beaverton Transit Center", "Wilsonville Town Center",
    )

    // A fix in downtown Portland, among the stand-in's stations; SOC 80 of 60 Ah gives ~28 mi.
    private fun openMap(requestsPerHour: Int = 2): Pair<MainActivity, NrelStations> {
        // requestsPerHour caps how many answers the handler gives before it starts refusing; the
        // default of 2 covers the open and one more request.
        val nrel = NrelStations(requestsPerHour).addTo(server)
        // The property carries the server's base URL and is cleared in stopServer, so it does not
        // leak into later tests.
        System.setProperty(NrelStations.PROPERTY, server.start().baseUrl)
        // Granted up front so the map can use the location without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Offline, so osmdroid fetches no tiles; the app's own requests go to 127.0.0.1 regardless.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Saved before the activity is built, so the map's range is computed from this snapshot's
        // SOC, capacity and pack volts.
        AppPrefs(app).saveSnapshot(CarSnapshot(System.currentTimeMillis(), socPct = 80.0, ahr = 60.0, packVolts = 360.0))
        // The controller is kept so stopServer can destroy the activity before the server goes
        // away.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        fix(a)
        return a to nrel
    }

    /**
     * Opens the map from the home row, then delivers a location and waits for the result; the
     * back-and-reopen check reuses it.
     */
    private fun fix(a: MainActivity) {
        a.click(R.id.qaCharger)
        // The map screen is opened first, so it is already showing when the location arrives.
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.52; longitude = -122.68 })
        awaitStatus(a)
    }

    private var controller: ActivityController<MainActivity>? = null

    @After
    fun stopServer() {
        // The activity is destroyed before the property is cleared and the server stops, so no
        // request is still aimed at a closed server.
        controller?.destroy()
        System.clearProperty(NrelStations.PROPERTY)
        server.stop()
    }

    /**
     * Gives up silently after 2000 rounds of about 5 ms each (roughly 10 s), leaving the next
     * assertion to report the failure.
     */
    private fun awaitStatus(a: MainActivity) = repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        // Any text other than the two in-progress prefixes, whether a result or an error, ends the
        // wait.
        if (a.textOf(R.id.tvMapStatus).run { !startsWith("Waiting") && !startsWith("Looking") }) return
        Thread.sleep(5)
    }

    private fun MainActivity.textOf(id: Int) = findViewById<TextView>(id)!!.text.toString()
    // A home row opens its screen after the hero's turn, which idling the looper plays through.
    private fun MainActivity.click(id: Int) { findViewById<View>(id)!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Collects the station list's child views in display order.
     */
    private fun MainActivity.rows() = findViewById<LinearLayout>(R.id.llMapStations)!!.run { List(childCount) { getChildAt(it) } }
    /**
     * Each row is a TextView whose first line is the station name.
     */
    private fun MainActivity.rowNames() = rows().map { (it as TextView).text.lines()[0] }
    private fun MainActivity.map() = findViewById<MapView>(R.id.mapView)!!

    /**
     * Sets the zoom, advances the main looper's clock by 300 ms so work posted with a delay after
     * the zoom runs, then counts Marker overlays, one per pin or cluster.
     */
    private fun MainActivity.pinsAtZoom(z: Double): Int {
        map().controller.setZoom(z)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return map().overlays.filterIsInstance<Marker>().size
    }

    @Test
    fun fixListsLeafStationsInRangeNearestFirstAsPinsThatSplitWhenZoomedIn() {
        val (a) = openMap()
        assertEquals("Range ~28 mi", a.textOf(R.id.tvMapRange))
        assertEquals("6 LEAF chargers within ~28 mi", a.textOf(R.id.tvMapStatus))
        // Tesla-only, CCS-only, CNG and the 60 mi station are left out.
        assertEquals(inRange, a.rowNames())
        // At zoom 15 every one of the six stations has its own pin.
        assertEquals(6, a.pinsAtZoom(15.0))
        // At zoom 9 nearby stations merge into cluster pins, so fewer than six markers remain.
        assertTrue(a.pinsAtZoom(9.0) < 6)
        // Reopened soon after, the cached answer serves.
        a.click(R.id.btnMapBack)
        // The reopen comes soon after the first load, so the status line carries the saved-answer
        // suffix.
        fix(a)
        assertEquals("6 LEAF chargers within ~28 mi · saved just now", a.textOf(R.id.tvMapStatus))
    }

    @Test
    fun fastFilterKeepsChademoAndTheDetailNavigatesThere() {
        val (a) = openMap()
        a.click(R.id.btnFilterFast)
        // Only the three CHAdeMO stations remain, still nearest first.
        assertEquals(listOf("Pioneer Garage", "Hollywood Fast Charge", "Wilsonville Town Center"), a.rowNames())
        // The active filter button is drawn with the selected pill background.
        assertEquals(R.drawable.nav_pill_selected, shadowOf(a.findViewById<View>(R.id.btnFilterFast)!!.background).createdFromResId)
        // Index 1 of the filtered list is Hollywood Fast Charge.
        a.rows()[1].performClick()
        assertEquals("Hollywood Fast Charge", a.textOf(R.id.tvMapDetailName))
        // The last line subtracts the distance from the range: about 28 mi of range less 3.0 mi
        // away leaves 25 mi to spare.
        assertEquals(
            "DC fast · CHAdeMO\nCHAdeMO fast charge, CCS\nEVgo\n4100 NE Sandy Blvd · Portland, OR 97212\n3.0 mi away · 25 mi to spare",
            a.textOf(R.id.tvMapDetailMeta),
        )
        a.click(R.id.btnMapNavigate)
        // The navigate button starts an ACTION_VIEW intent rather than opening another screen of
        // the app.
        val nav = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, nav.action)
        // The geo URI carries the station's coordinates both as the center and in the query, with
        // a label after the parenthesis.
        assertTrue(nav.dataString!!.startsWith("geo:45.52,-122.6181?q=45.52,-122.6181("))
        a.click(R.id.btnMapDetailBack)
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutMapDetail)!!.visibility)
    }

    @Test
    fun savedProviderSetsTilesAndAKeyedOneWithoutKeySaysSo() {
        val (a) = openMap()
        // Counts the extra tile layers laid over the map's base tiles.
        fun references() = a.map().overlays.filterIsInstance<TilesOverlay>().size
        assertEquals(1, references())
        a.findViewById<Spinner>(R.id.spMapProvider)!!.setSelection(MapProvider.MAPBOX.ordinal)
        a.click(R.id.btnSaveMapSettings)
        // Saving Mapbox with no token shows the missing-key notice and keeps the Esri tiles (next
        // line).
        assertEquals(MapTileUrls.missingKeyMessage(MapProvider.MAPBOX), a.textOf(R.id.tvMapKeyNotice))
        assertEquals("EsriDarkBase", a.map().tileProvider.tileSource.name())
        a.findViewById<EditText>(R.id.etMapboxToken)!!.setText("pk.test")
        a.click(R.id.btnSaveMapSettings)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvMapKeyNotice)!!.visibility)
        // With a token, the Mapbox tiles replace Esri and the extra overlay is removed (next
        // line).
        assertEquals("MapboxDark", a.map().tileProvider.tileSource.name())
        assertEquals(0, references())
        assertEquals(MapProvider.MAPBOX.attribution, a.textOf(R.id.tvMapAttribution))
    }

    @Test
    fun lowerMilesPerKwhShortensRangeAndList() {
        val (a) = openMap()
        // Lowering the efficiency to 3 mi/kWh shortens the range from about 28 to about 19 mi.
        a.findViewById<EditText>(R.id.etMiPerKwh)!!.setText("3")
        a.click(R.id.btnSaveRangeSettings)
        // Saving the range settings triggers a new search, so the test waits for the status again.
        awaitStatus(a)
        assertEquals("Range ~19 mi", a.textOf(R.id.tvMapRange))
        // The farthest station, Wilsonville Town Center, falls outside the shorter range.
        assertEquals(inRange.dropLast(1), a.rowNames())
        a.click(R.id.btnMapBack)
        // The home screen shows the same recomputed range.
        assertEquals("~19 mi", a.textOf(R.id.tvHomeRange))
        // The battery screen's "Find chargers" opens the map too.
        a.click(R.id.rowBattery)
        a.click(R.id.btnFindCharger)
        assertEquals("Range ~19 mi", a.textOf(R.id.tvMapRange))
    }

    @Test
    fun pastTheRequestLimitThe429TextShowsAndRetryWorksOnceItClears() {
        // With only one answer per hour, the first search at open uses up the allowance.
        val (a, nrel) = openMap(requestsPerHour = 1)
        // Saving the range settings makes a second request, which the handler refuses with 429.
        a.click(R.id.btnSaveRangeSettings)
        awaitStatus(a)
        // usingOwnKey is false because no NREL key was saved, so the demo-key wording is expected.
        assertEquals(Chargers.fetchFailureText(429, null, usingOwnKey = false), a.textOf(R.id.tvMapStatus))
        // nextHour lifts the limit, so the retry succeeds.
        nrel.nextHour()
        a.click(R.id.btnMapRetry)
        awaitStatus(a)
        assertEquals("6 LEAF chargers within ~28 mi", a.textOf(R.id.tvMapStatus))
    }
}

class ChargerRulesTest {
    /**
     * Builds a station with id, name "S" plus the id, the given latitude, longitude 0 and the
     * given connectors, wrapped in a NearbyStation with zero distance and spare.
     */
    private fun at(id: Long, lat: Double, vararg connectors: String) =
        NearbyStation(ChargerStation(id, "S$id", "", lat, 0.0, connectors.toList(), null), 0.0, 0.0)

    @Test
    fun nearbyKeepsLeafConnectorsWithinRangeNearestFirst() {
        // 0.1 degree of latitude is 6.91 mi.
        val found = Chargers.nearby(
            listOf(at(1, 0.2, "J1772"), at(2, 0.1, "TESLA"), at(3, 0.1, "CHADEMO"), at(4, 0.5, "J1772")).map { it.station },
            0.0, 0.0, 20.0,
        )
        assertEquals(listOf(3L, 1L), found.map { it.station.id })
        // Miles to spare is range minus distance: 20 − 6.91 = 13.09.
        assertEquals(13.09, found[0].milesToSpare, 0.01)
    }

    @Test
    fun parseStationsDropsRecordsWithoutCoordinatesAndFillsNameAndAddress() {
        val json = """{"fuel_stations":[{"id":7,"street_address":"Lot B","latitude":1.5,"longitude":2,"city":"Salem",
            "state":"OR","ev_connector_types":["J1772",""]},{"station_name":"X","latitude":null,"longitude":3}]}"""
        // A record without station_name takes street_address as its name, the address joins
        // street, city and state, the empty connector is dropped and the integer longitude becomes
        // 2.0; the record with a null latitude is dropped.
        assertEquals(listOf(ChargerStation(7, "Lot B", "Lot B · Salem, OR", 1.5, 2.0, listOf("J1772"), null)), Chargers.parseStations(json))
        // Unparseable input gives an empty list rather than an exception.
        assertEquals(emptyList<ChargerStation>(), Chargers.parseStations("not json"))
    }

    @Test
    fun kindOfIsFastOnlyForChademoOrAnUnlistedFastStation() {
        // A listed CHADEMO makes the station fast whatever the count is; with no connectors listed
        // a nonzero count does; a CCS-only list stays LEVEL2 even with a count.
        assertEquals(ChargerKind.DC_FAST, Chargers.kindOf(listOf("J1772", "CHADEMO"), 0))
        assertEquals(ChargerKind.DC_FAST, Chargers.kindOf(emptyList(), 2))
        assertEquals(ChargerKind.LEVEL2, Chargers.kindOf(listOf("J1772COMBO"), 4))
    }

    @Test
    fun fetchFailureTextBlamesTheDemoKeyOnlyFor429WithoutOwnKey() {
        assertTrue(Chargers.fetchFailureText(429, null, false).contains("shared demo key"))
        assertTrue(Chargers.fetchFailureText(429, null, true).contains("your NREL key"))
        // With no status code, the exception's simple class name and its trimmed message are
        // shown.
        assertEquals("Charger data failed — IOException: refused", Chargers.fetchFailureText(null, java.io.IOException(" refused "), false))
    }

    @Test
    fun clustersMergeNearbyStationsUntilZoomedIn() {
        val two = listOf(at(1, 0.001), at(2, 0.002))
        // Two stations about 0.001 degree apart merge into one cluster of 2 at zoom 10 but stay
        // separate at CLUSTER_MAX_ZOOM.
        assertEquals(listOf(2), MapCluster.cluster(two, 10.0).map { it.count })
        assertEquals(listOf(1, 1), MapCluster.cluster(two, MapCluster.CLUSTER_MAX_ZOOM).map { it.count })
    }

    @Test
    fun stationCacheDecodesWhatItEncoded() {
        // The cache is a timestamp line followed by the body; only the first line break splits
        // them, so line breaks inside the body survive.
        assertEquals(123L to "{\n}", Chargers.decodeStationCache(Chargers.encodeStationCache("{\n}", 123L)))
        // A CRLF after the timestamp is accepted too.
        assertEquals(5L to "{}", Chargers.decodeStationCache("5\r\n{}"))
        // A body with no leading timestamp line decodes to null.
        assertNull(Chargers.decodeStationCache("{}"))
    }
}
