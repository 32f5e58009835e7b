// Stand-in for Filament (com.google.android.filament), a native renderer that no registry here
// serves. It holds only the classes and members Hero3D.kt calls, and it draws nothing: the calls
// do nothing or hand back plain working values so Hero3D's code path runs on the JVM.
package com.google.android.filament

/** Library entry point; the stand-in has no native code to load. */
object Filament {
    fun init() {}
}

/** Entities are plain ints; the stand-in counts up from 1 (0 stays "no entity"). */
class EntityManager private constructor() {
    private var next = 1

    @Synchronized
    fun create(): Int = next++

    companion object {
        private val instance = EntityManager()

        fun get(): EntityManager = instance
    }
}

class Engine private constructor() {
    val transformManager = TransformManager()
    val renderableManager = RenderableManager()

    fun createRenderer() = Renderer()
    fun createScene() = Scene()
    fun createView() = View()
    fun createCamera(entity: Int) = Camera()
    fun createSwapChain(surface: Any) = SwapChain()

    fun destroySwapChain(swapChain: SwapChain) {}
    fun flushAndWait() {}
    fun destroyIndirectLight(light: IndirectLight) {}
    fun destroyEntity(entity: Int) {}
    fun destroyScene(scene: Scene) {}
    fun destroyView(view: View) {}
    fun destroyCameraComponent(entity: Int) {}
    fun destroyRenderer(renderer: Renderer) {}
    fun destroy() {}

    companion object {
        fun create() = Engine()
    }
}

class Renderer {
    class ClearOptions {
        var clearColor = FloatArray(4)
        var clear = false
    }

    fun setClearOptions(options: ClearOptions) {}

    /** Always true: every frame "renders", so the caller's first-frame path runs. */
    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long) = true
    fun render(view: View) {}
    fun endFrame() {}
}

class Scene {
    var indirectLight: IndirectLight? = null

    fun addEntity(entity: Int) {}
    fun removeEntity(entity: Int) {}
}

class View {
    var scene: Scene? = null
    var camera: Camera? = null
    var viewport = Viewport(0, 0, 0, 0)
}

class Viewport(val left: Int, val bottom: Int, val width: Int, val height: Int)

class Camera {
    enum class Fov { VERTICAL, HORIZONTAL }

    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) {}
    fun setProjection(fovInDegrees: Double, aspect: Double, near: Double, far: Double, direction: Fov) {}
    fun lookAt(
        eyeX: Double, eyeY: Double, eyeZ: Double,
        centerX: Double, centerY: Double, centerZ: Double,
        upX: Double, upY: Double, upZ: Double,
    ) {}
}

object Colors {
    /** Linear RGB of a colour temperature; the stand-in answers plain white. */
    fun cct(temperature: Float) = floatArrayOf(1f, 1f, 1f)
}

class LightManager {
    enum class Type { DIRECTIONAL }

    class Builder(type: Type) {
        fun color(r: Float, g: Float, b: Float) = this
        fun intensity(intensity: Float) = this
        fun direction(x: Float, y: Float, z: Float) = this
        fun castShadows(enable: Boolean) = this
        fun build(engine: Engine, entity: Int) {}
    }
}

class IndirectLight

class SwapChain

class MaterialInstance(val name: String) {
    fun setParameter(name: String, x: Float, y: Float, z: Float) {}
}

/** The stand-in holds no renderables, so no entity has a component. */
class RenderableManager {
    fun hasComponent(entity: Int) = false
    fun getInstance(entity: Int) = 0
    fun getPrimitiveCount(instance: Int) = 0
    fun getMaterialInstanceAt(instance: Int, primitiveIndex: Int) = MaterialInstance("")
}

/** The stand-in holds no transforms: instance 0 means "none"; getTransform gives identity. */
class TransformManager {
    fun getInstance(entity: Int) = 0
    fun getTransform(instance: Int, out: FloatArray): FloatArray {
        out.fill(0f)
        for (i in 0 until 4) out[i * 5] = 1f
        return out
    }
    fun setTransform(instance: Int, localTransform: FloatArray) {}
}

/** Axis-aligned box as centre and half extents. */
class Box(val center: FloatArray, val halfExtent: FloatArray)

class VertexBuffer

class IndexBuffer
