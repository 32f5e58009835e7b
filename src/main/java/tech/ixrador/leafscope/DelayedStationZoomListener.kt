/*
 * Wraps StationZoomListener in osmdroid's DelayedMapListener with a 250 ms delay, so bursts of map
 * events are coalesced.
 */
package tech.ixrador.leafscope

import org.osmdroid.events.DelayedMapListener

class DelayedStationZoomListener(
    listener: StationZoomListener,
) : DelayedMapListener(listener, 250)
