/*
 * Redraws the activity's visible stations on each zoom once the map has loaded, and reports
 * scrolls as unhandled by returning false.
 */
package tech.ixrador.leafscope

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent

class StationZoomListener(private val activity: MainActivity) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean = false

    override fun onZoom(event: ZoomEvent?): Boolean {
        if (activity.mapLoaded) activity.renderVisibleStations()
        return true
    }
}
