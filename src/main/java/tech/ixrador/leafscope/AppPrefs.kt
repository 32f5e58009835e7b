package tech.ixrador.leafscope

import android.content.Context
import android.content.SharedPreferences

/**
 * Wraps one private SharedPreferences file. Every getter here supplies its own fallback, so a
 * missing or cleared key never throws.
 */
class AppPrefs(context: Context) {

    /**
     * Renaming PREFS_NAME or any KEY_* constant orphans the values already stored under the old
     * name.
     */
    private val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun dongle(): DongleInfo? {
        // Kind and address are both required. If either is missing, no dongle is reported, even
        // when a name is still stored.
        val kind = sp.getString(KEY_DONGLE_KIND, null) ?: return null
        val address = sp.getString(KEY_DONGLE_ADDRESS, null) ?: return null
        // The name is optional and stays null when it was never saved.
        return DongleInfo(kind, address, sp.getString(KEY_DONGLE_NAME, null))
    }

    /**
     * All three keys go into one editor, so apply() writes them together.
     */
    fun saveDongle(info: DongleInfo) {
        sp.edit()
            .putString(KEY_DONGLE_KIND, info.kind)
            .putString(KEY_DONGLE_ADDRESS, info.address)
            .putString(KEY_DONGLE_NAME, info.name)
            .apply()
    }

    /**
     * Removing kind or address alone would already make dongle() return null. All three are
     * dropped so no stale name is left behind.
     */
    fun clearDongle() {
        sp.edit()
            .remove(KEY_DONGLE_KIND)
            .remove(KEY_DONGLE_ADDRESS)
            .remove(KEY_DONGLE_NAME)
            .apply()
    }

    /**
     * A missing key passes null straight to decodeSnapshot.
     */
    fun snapshot(): CarSnapshot? = CarData.decodeSnapshot(sp.getString(KEY_SNAPSHOT, null))

    fun saveSnapshot(s: CarSnapshot) {
        sp.edit().putString(KEY_SNAPSHOT, CarData.encodeSnapshot(s)).apply()
    }

    // Sessions are passed through ChargeLog.merged on read and write, and capped to
    // the newest MAX_SESSIONS on write so the prefs blob can't grow without bound.
    fun sessions(): List<ChargeSessionRecord> =
        ChargeLog.merged(ChargeLog.decode(sp.getString(KEY_SESSIONS, null)))

    fun addSession(record: ChargeSessionRecord) {
        // sessions() is already merged, and the new record is merged in again. takeLast keeps the
        // tail of that list, so with 500 stored, adding one drops the first entry.
        val all = ChargeLog.merged(sessions() + record).takeLast(MAX_SESSIONS)
        sp.edit().putString(KEY_SESSIONS, ChargeLog.encode(all)).apply()
    }

    // One-time history seeding flag.
    fun historySeeded(): Boolean = sp.getBoolean(KEY_HISTORY_SEEDED, false)
    /**
     * Nothing in this class ever sets the flag back to false.
     */
    fun markHistorySeeded() {
        sp.edit().putBoolean(KEY_HISTORY_SEEDED, true).apply()
    }

    // Persisted charge-tracker state, stored as an opaque string.
    fun trackerState(): String? = sp.getString(KEY_TRACKER, null)
    /**
     * apply() writes asynchronously. Only hero3dAttempt uses commit().
     */
    fun saveTrackerState(state: String) {
        sp.edit().putString(KEY_TRACKER, state).apply()
    }

    // $/kWh, user-entered. Falls back to DEFAULT_PRICE_PER_KWH when unset or unparsable.
    var pricePerKwh: Double
        get() = sp.getString(KEY_PRICE_KWH, null)?.toDoubleOrNull() ?: DEFAULT_PRICE_PER_KWH
        set(v) { sp.edit().putString(KEY_PRICE_KWH, v.toString()).apply() }

    // Optional BTC/USD price. 0 = no price set.
    var btcUsd: Double
        get() = sp.getString(KEY_BTC_USD, null)?.toDoubleOrNull() ?: 0.0
        set(v) { sp.edit().putString(KEY_BTC_USD, v.toString()).apply() }

    // Vehicle efficiency (miles per kWh). Defaults to DEFAULT_MI_PER_KWH.
    var miPerKwh: Double
        get() = sp.getString(KEY_MI_PER_KWH, null)?.toDoubleOrNull() ?: DEFAULT_MI_PER_KWH
        set(v) { sp.edit().putString(KEY_MI_PER_KWH, v.toString()).apply() }

    // The SoC (%) treated as "empty" for range math. Default 35%, clamped by
    // Estimates on both read and write.
    var rangeEmptySocPct: Double
        get() = (sp.getString(KEY_EMPTY_SOC_PCT, null)?.toDoubleOrNull() ?: 35.0)
            .let { Estimates.clampEmptySocPct(it) }
        set(v) { sp.edit().putString(KEY_EMPTY_SOC_PCT, Estimates.clampEmptySocPct(v).toString()).apply() }

    // Mile reserve for the range display. Default 10 mi, clamped by Estimates on
    // both read and write.
    var rangeReserveMiles: Double
        get() = (sp.getString(KEY_RESERVE_MILES, null)?.toDoubleOrNull() ?: 10.0)
            .let { Estimates.clampReserveMiles(it) }
        set(v) { sp.edit().putString(KEY_RESERVE_MILES, Estimates.clampReserveMiles(v).toString()).apply() }

    // Which base-map provider backs the navigation map view.
    var mapProvider: MapProvider
        get() = MapProvider.fromPref(sp.getString(KEY_MAP_PROVIDER, null))
        set(v) { sp.edit().putString(KEY_MAP_PROVIDER, v.prefValue).apply() }

    // Mapbox runtime token, UI-entered. Trimmed on write, since stray whitespace
    // would make the token invalid. Blank = none.
    var mapboxToken: String
        get() = sp.getString(KEY_MAPBOX_TOKEN, null) ?: ""
        set(v) { sp.edit().putString(KEY_MAPBOX_TOKEN, v.trim()).apply() }

    // HERE runtime key, UI-entered and trimmed on write. Blank = none.
    var hereApiKey: String
        get() = sp.getString(KEY_HERE_API_KEY, null) ?: ""
        set(v) { sp.edit().putString(KEY_HERE_API_KEY, v.trim()).apply() }

    // NREL developer-network key, UI-entered and trimmed on write. Blank = none.
    var nrelApiKey: String
        get() = sp.getString(KEY_NREL_API_KEY, null) ?: ""
        set(v) { sp.edit().putString(KEY_NREL_API_KEY, v.trim()).apply() }

    // Keep-awake setting for car mode. Default ON.
    var carModeKeepAwake: Boolean
        get() = sp.getBoolean(KEY_CAR_KEEP_AWAKE, true)
        set(v) { sp.edit().putBoolean(KEY_CAR_KEEP_AWAKE, v).apply() }

    // Hero 3D opt-in, plus a latch that keeps it off after a failure.
    var hero3dEnabled: Boolean
        get() = sp.getBoolean(KEY_HERO3D_ENABLED, false)
        set(v) { sp.edit().putBoolean(KEY_HERO3D_ENABLED, v).apply() }

    var hero3dLatchedOff: Boolean
        get() = sp.getBoolean(KEY_HERO3D_LATCHED, false)
        set(v) { sp.edit().putBoolean(KEY_HERO3D_LATCHED, v).apply() }

    // Marks a Hero 3D startup attempt in progress. Written synchronously (commit) so
    // the marker is on disk even if the process dies right after.
    var hero3dAttempt: Boolean
        get() = sp.getBoolean(KEY_HERO3D_ATTEMPT, false)
        set(v) { sp.edit().putBoolean(KEY_HERO3D_ATTEMPT, v).commit() }

    /**
     * The value is passed to putString as given, null included.
     */
    var hero3dPackState: String?
        get() = sp.getString(KEY_HERO3D_PACK_STATE, null)
        set(v) { sp.edit().putString(KEY_HERO3D_PACK_STATE, v).apply() }

    var hero3dPackError: String?
        get() = sp.getString(KEY_HERO3D_PACK_ERROR, null)
        set(v) {
            // A null value removes the key, so the getter falls back to null.
            sp.edit().apply { if (v == null) remove(KEY_HERO3D_PACK_ERROR) else putString(KEY_HERO3D_PACK_ERROR, v) }.apply()
        }

    // Cached encoded live-dashboard stats; null clears the cache.
    fun liveStatsCache(): String? = sp.getString(KEY_LIVE_STATS, null)
    fun saveLiveStatsCache(encoded: String?) {
        sp.edit().apply {
            // Null removes the key instead of storing a value, so liveStatsCache() then returns
            // null.
            if (encoded == null) remove(KEY_LIVE_STATS) else putString(KEY_LIVE_STATS, encoded)
        }.apply()
    }

    /**
     * Instances built by dongle() always have a non-null kind and address.
     */
    data class DongleInfo(val kind: String, val address: String, val name: String?)

    companion object {
        private const val PREFS_NAME = "leafscope_v2"
        private const val KEY_DONGLE_KIND = "dongle_kind"
        private const val KEY_DONGLE_ADDRESS = "dongle_address"
        private const val KEY_DONGLE_NAME = "dongle_name"
        private const val KEY_SNAPSHOT = "snapshot"
        private const val KEY_SESSIONS = "charge_sessions"
        private const val KEY_HISTORY_SEEDED = "history_seeded"
        private const val KEY_TRACKER = "charge_tracker"
        private const val KEY_PRICE_KWH = "price_per_kwh"
        private const val KEY_BTC_USD = "btc_usd"
        private const val KEY_MI_PER_KWH = "mi_per_kwh"
        private const val KEY_EMPTY_SOC_PCT = "range_empty_soc_pct"
        private const val KEY_RESERVE_MILES = "range_reserve_miles"
        private const val KEY_MAP_PROVIDER = "map_provider"
        private const val KEY_MAPBOX_TOKEN = "mapbox_token"
        private const val KEY_NREL_API_KEY = "nrel_api_key"
        private const val KEY_HERE_API_KEY = "here_api_key"
        private const val KEY_CAR_KEEP_AWAKE = "car_mode_keep_awake"
        private const val KEY_HERO3D_ENABLED = "hero3d_enabled"
        private const val KEY_HERO3D_LATCHED = "hero3d_latched_off"
        private const val KEY_HERO3D_ATTEMPT = "hero3d_attempt"
        private const val KEY_HERO3D_PACK_STATE = "hero3d_pack_state"
        private const val KEY_HERO3D_PACK_ERROR = "hero3d_pack_error"
        private const val KEY_LIVE_STATS = "live_stats_cache_v1"

        // Safety cap on the persisted session log.
        const val MAX_SESSIONS = 500

        /**
         * At this default, 10 kWh costs 10 × 0.15 = 1.50.
         */
        const val DEFAULT_PRICE_PER_KWH = 0.15

        /**
         * At this default, 10 kWh is treated as 10 × 4.0 = 40 miles.
         */
        const val DEFAULT_MI_PER_KWH = 4.0
    }
}
