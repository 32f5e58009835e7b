// Stand-in for Filament's gltfio (com.google.android.filament.gltfio), a native glTF loader that
// no registry here serves. It holds only the classes and members Hero3D.kt calls, and it draws
// nothing: the GLB bytes are not parsed, so an asset has no nodes and no renderables.
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import java.nio.Buffer

class UbershaderProvider(engine: Engine) {
    fun destroyMaterials() {}
    fun destroy() {}
}

class AssetLoader(engine: Engine, materials: UbershaderProvider, entities: EntityManager) {
    fun createAsset(buffer: Buffer): FilamentAsset? = FilamentAsset()
    fun destroyAsset(asset: FilamentAsset) {}
    fun destroy() {}
}

class ResourceLoader(engine: Engine) {
    fun loadResources(asset: FilamentAsset) {}
    fun destroy() {}
}

class FilamentAsset {
    /** Empty model: zero-size box at the origin. */
    val boundingBox = Box(FloatArray(3), FloatArray(3))

    /** Copies up to out.size pending renderables into out; the stand-in has none. */
    fun popRenderables(out: IntArray) = 0

    /** 0 = no node of that name (the stand-in has none). */
    fun getFirstEntityByName(name: String) = 0

    fun releaseSourceData() {}
}
