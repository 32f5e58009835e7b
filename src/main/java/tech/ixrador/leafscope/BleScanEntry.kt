/*
 * Holds one BLE scan result; a known service or a name match marks it a candidate.
 */
package tech.ixrador.leafscope

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class BleScanEntry(
    val device: BluetoothDevice,
    val name: String?,
    val rssi: Int,
    val knownService: UUID?,
    val nameMatched: Boolean = false,
) {
    val isElmCandidate: Boolean get() = knownService != null || nameMatched
}
