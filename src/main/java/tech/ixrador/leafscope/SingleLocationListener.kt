/*
 * Receives fixes for MainActivity; only the first is used, and the provider callbacks do nothing.
 */
package tech.ixrador.leafscope

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

// Hands the first fix to the activity once, then unregisters itself.
class SingleLocationListener(
    private val lm: LocationManager,
    private val activity: MainActivity,
) : LocationListener {
    /**
     * Set before removal, so fixes already queued behind the first one return early.
     */
    private var settled = false

    override fun onLocationChanged(loc: Location) {
        if (settled) return
        settled = true
        // A failed unregistration is swallowed, and the fix is still delivered.
        try {
            lm.removeUpdates(this)
        } catch (_: Exception) {
        }
        activity.onLocationReady(loc)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }
}
