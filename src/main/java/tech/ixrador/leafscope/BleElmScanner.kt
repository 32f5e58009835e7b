package tech.ixrador.leafscope

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings

/**
 * BLE discovery for ELM327-class adapters. It reports what the Android stack observed
 * (device, advertised name, RSSI and any known advertised service). It does not infer
 * "paired" from bond state, and it does not filter by service UUID in the scan filter;
 * every advertiser is reported and classified here.
 */
class BleElmScanner(
    private val adapter: BluetoothAdapter,
    private val onResults: (List<BleScanEntry>) -> Unit,
) {
    /**
     * Keyed by device address, so repeated advertisements update one entry. Every access
     * synchronizes on this map because scan callbacks and the public methods may run on different
     * threads.
     */
    private val byAddress = LinkedHashMap<String, BleScanEntry>()

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val rec = result.scanRecord
            val knownService = rec?.serviceUuids
                ?.firstOrNull { it.uuid in BleTransport.KNOWN_SERVICES }
                ?.uuid

            // Scan-record name can be absent; fall back to the device's name.
            val advertised = rec?.deviceName ?: try {
                // Reading device.name can throw, for example a SecurityException when a permission
                // is missing. Any exception is treated as no name.
                result.device.name
            } catch (_: Exception) {
                null
            }

            synchronized(byAddress) {
                val prev = byAddress[result.device.address]
                // Advertisements without a name keep the last name seen. RSSI, by contrast, always
                // takes the newest reading.
                val bestName = advertised ?: prev?.name
                byAddress[result.device.address] = BleScanEntry(
                    device = result.device,
                    name = bestName,
                    rssi = result.rssi,
                    knownService = knownService ?: prev?.knownService,
                    // Once a name has ever matched an ELM pattern, keep that weak hint.
                    nameMatched = (prev?.nameMatched == true) || nameMatchesElm(bestName),
                )
            }
            // Every result pushes a full re-sorted copy, not just the changed entry.
            onResults(snapshot())
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets a later start() retry after a failure.
            scanning = false
            SessionLog.note("BLE scan failed: errorCode=$errorCode")
            onResults(snapshot())
        }
    }

    /**
     * Volatile because the scan callback writes the flag from a thread other than the callers'.
     */
    @Volatile
    var scanning: Boolean = false
        private set

    /** Current sorted view: ELM candidates first, then strongest signal. */
    fun snapshot(): List<BleScanEntry> = synchronized(byAddress) {
        // Within each group the strongest signal comes first, so an RSSI of -45 sorts ahead of
        // -80.
        byAddress.values.sortedWith(
            compareByDescending<BleScanEntry> { it.isElmCandidate }
                .thenByDescending { it.rssi },
        )
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // Calling start() again while scanning does nothing and keeps the collected results.
        if (scanning) return
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            SessionLog.note("BLE scan unavailable (adapter off or no LE scanner)")
            return
        }
        // Results are cleared on every fresh start, so devices from an earlier scan don't linger.
        synchronized(byAddress) { byAddress.clear() }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // No ScanFilter: every BLE advertiser is reported.
        scanner.startScan(null, settings, callback)
        scanning = true
        SessionLog.note("BLE scan started (unfiltered; classifying FFE0/FFF0/NUS)")
        onResults(snapshot())
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        if (!scanning) return
        try {
            // The scanner can be null once the adapter is off, and stopScan may throw. Either way
            // the flag below is still cleared.
            adapter.bluetoothLeScanner?.stopScan(callback)
        } catch (e: Exception) {
            SessionLog.note("BLE stopScan: ${e.message}")
        }
        scanning = false
        val n = synchronized(byAddress) { byAddress.size }
        SessionLog.note("BLE scan stopped: $n device(s) seen")
    }

    companion object {
        /** Case-insensitive name substrings that suggest a common cheap ELM dongle. */
        val ELM_NAME_PATTERNS: List<String> = listOf(
            "VEEPEAK", "OBD", "VGATE", "V-LINK", "VLINK", "ELM327", "OBDII",
            "IOS-VLINK", "CARISTA", "FIXD", "BLUEDRIVER", "KONNWEI", "BAFX",
        )

        fun nameMatchesElm(name: String?): Boolean {
            // Null or blank names never match.
            if (name.isNullOrBlank()) return false
            // Uppercasing makes the match case-insensitive: "vLink-01" becomes "VLINK-01", which
            // contains "VLINK".
            val up = name.uppercase()
            return ELM_NAME_PATTERNS.any { up.contains(it) }
        }
    }
}
