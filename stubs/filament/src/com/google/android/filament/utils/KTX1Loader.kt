// Stand-in for Filament's utils (com.google.android.filament.utils), native helpers that no
// registry here serves. It holds only the member Hero3D.kt calls, and it draws nothing: the KTX
// bytes are not parsed.
package com.google.android.filament.utils

import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import java.nio.Buffer

object KTX1Loader {
    fun createIndirectLight(engine: Engine, buffer: Buffer) = IndirectLight()
}
