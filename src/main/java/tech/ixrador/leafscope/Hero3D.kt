package tech.ixrador.leafscope

import android.content.Context
import android.view.Choreographer
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.android.filament.Camera
import com.google.android.filament.Colors
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Filament
import com.google.android.filament.IndexBuffer
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.KTX1Loader
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * The gallery's 3D hero renderer — a Filament [SurfaceView] that draws the
 * car model and frames it with an eased orbit camera.
 *
 * Staged assets in `packDir`: `leaf-hero2.glb`, `studio_env_ibl.ktx`.
 *
 * ## Lifecycle
 *  - ONE `Choreographer` callback loop, started ONLY via
 *    `setRenderingActive(true)` — never at construction.
 *  - `destroy()` removes the frame callback, destroys the swap chain,
 *    releases the gltfio objects (asset → its loaders) and then the engine.
 *
 * ## Scene state
 *  The body parks still except for two signals: `charging` lights the
 *  charge-port accent with a breathing pulse, and `driving` + speed spins
 *  the wheel assemblies about their hub centres. The camera:
 *   - the [HeroCam] preset (azimuth, elevation, distance, nose bias), eased
 *     (τ≈0.2 s);
 *   - the user-orbit drag (horizontal drag only, clamped by [HeroCam.clampOrbit],
 *     0.22 °/px), added on top of the preset base.
 */
class Hero3D(
    context: Context,
    private val packDir: File,
    private val note: (String) -> Unit,
    private val onReady: () -> Unit,
    private val onFailed: (String) -> Unit,
    private val onFirstFrame: () -> Unit = {},
) {
    /** The view to embed. Touch handling lives here (drag-orbit). */
    val surfaceView: SurfaceView = SurfaceView(context)

    private val appContext = context.applicationContext
    private val choreographer = Choreographer.getInstance()
    private val loadExecutor = Executors.newSingleThreadExecutor()

    // Filament objects — created in init, torn down in destroy(). `engine`
    // is @Volatile and nulled at the end of destroy().
    @Volatile private var engine: Engine? = null
    private var renderer: Renderer? = null
    private var scene: Scene? = null
    private var view: View? = null
    private var camera: Camera? = null
    private var cameraEntity = 0
    private var sunEntity = 0
    private var indirectLight: IndirectLight? = null

    private var materialProvider: UbershaderProvider? = null
    private var assetLoader: AssetLoader? = null
    private var resourceLoader: ResourceLoader? = null
    private var asset: FilamentAsset? = null

    /** The accent's material instance (the breathing-pulse knob). */
    private var accentMaterial: MaterialInstance? = null
    /** Which emissive parameter the accent material accepted ("" = none). */
    @Volatile private var emissiveParamName: String? = null

    // Model bounds from the asset AABB, used by the camera fit.
    private var modelCenter = floatArrayOf(0f, 0.7f, 0f)
    private var modelHalf = floatArrayOf(1.0f, 0.8f, 2.2f)

    // Swap chain + surface size.
    private var swapChain: SwapChain? = null
    private var surfaceW = 0
    private var surfaceH = 0

    @Volatile private var ready = false
    @Volatile private var destroyed = false
    @Volatile var active = false
    @Volatile private var failed = false

    // Camera state (eased; degrees / scene units).
    private var preset = HeroCam.Preset.PARKED
    private var curAzimuth = HeroCam.baseAzimuthDeg(preset).toDouble()
    private var curElevation = HeroCam.elevationDeg(preset).toDouble()
    private var curDistanceScale = 1.0
    private var curNoseBias = HeroCam.noseBias(preset).toDouble()
    private var userOrbitDeg = 0f

    @Volatile private var charging = false
    private var lastFrameNs = 0L
    private var pulseStartNs = System.nanoTime()
    private var firstFrameFired = false
    private var touchNoteFired = false
    private var orbitNoteFired = false

    // Drive state + the live wheel spin. Each wheel node's local transform
    // is `WheelSpin.composeSpin(base, center, θ)`; `base` is captured once
    // via getTransform, and the assembly spins about its hub centre.
    @Volatile private var driving = false
    @Volatile private var driveSpeedMps = 0.0
    private var wheelAngleRad = 0.0
    private var wheelNodes: List<WheelNode> = emptyList()

    /** One spinning wheel assembly: its instance, its unspun base local
     *  transform, and the corner hub centre (scene units) it spins about. */
    class WheelNode(
        val instance: Int,
        val base: FloatArray,
        val center: FloatArray,
    )

    val isReady: Boolean get() = ready

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                createSwapChain(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                surfaceW = width
                surfaceH = height
                // view is null if engine init failed. The size is still recorded for updateCamera.
                view?.viewport = Viewport(0, 0, width, height)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                destroySwapChain()
            }
        })
        surfaceView.setOnTouchListener { v, ev -> handleTouchEvent(v, ev) }
        surfaceView.isClickable = true
        initEngineAndLoad()
    }

    /**
     * The ONLY way the frame loop starts or stops. `true` posts the
     * single callback; `false` removes it.
     */
    fun setRenderingActive(on: Boolean) {
        // After destroy every call is ignored. A repeated value is a no-op, so at most one
        // callback is ever posted.
        if (destroyed) return
        if (on == active) return
        active = on
        if (on) {
            // Resetting here keeps dt from spanning the whole paused interval on the first frame
            // back.
            lastFrameNs = 0L
            choreographer.postFrameCallback(frameCallback)
        } else {
            choreographer.removeFrameCallback(frameCallback)
        }
    }

    /**
     * Switches the camera preset. While charging, the charge-port accent
     * pulses; otherwise its emissive is cleared.
     */
    fun setCharging(on: Boolean) {
        if (on == charging) return
        charging = on
        preset = HeroCam.presetFor(on)
        if (on) pulseStartNs = System.nanoTime()
        // Clearing also runs the parameter probe if this is the first emissive call.
        if (!on) setAccentEmissive(0f, 0f, 0f)
    }

    /**
     * The wheel spin's inputs: [on] enables the spin and [speedMps]
     * (clamped at zero) sets its rate.
     */
    fun setDriving(on: Boolean, speedMps: Double) {
        driving = on
        // Negative speeds become 0, and turning off forces 0 regardless of the passed speed.
        driveSpeedMps = if (on) speedMps.coerceAtLeast(0.0) else 0.0
    }

    /** Tear down in order: frame loop → swap chain → gltfio → engine. */
    fun destroy() {
        // Set first so doFrame, createSwapChain and fail all bail out during and after teardown.
        destroyed = true
        setRenderingActive(false)
        loadExecutor.shutdownNow()
        // A load still parsing or creating the model uses the engine and loaders released below.
        try { loadExecutor.awaitTermination(5, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        destroySwapChain()
        // If engine creation failed there is nothing Filament-side to release.
        val e = engine ?: return
        try {
            // The asset goes before its loaders, and the loaders and material provider go before
            // the engine that created them.
            asset?.let { a -> assetLoader?.destroyAsset(a) }
            indirectLight?.let { e.destroyIndirectLight(it) }
            if (sunEntity != 0) {
                scene?.removeEntity(sunEntity)
                e.destroyEntity(sunEntity)
            }
            resourceLoader?.destroy()
            assetLoader?.destroy()
            materialProvider?.destroyMaterials()
            materialProvider?.destroy()
            scene?.let { e.destroyScene(it) }
            view?.let { e.destroyView(it) }
            if (cameraEntity != 0) {
                e.destroyCameraComponent(cameraEntity)
                e.destroyEntity(cameraEntity)
            }
            renderer?.let { e.destroyRenderer(it) }
            e.destroy()
        } catch (t: Throwable) {
            note("hero3d: teardown threw ${t.javaClass.simpleName}: ${t.message}")
        }
        // Nulled last. destroySwapChain, loadAssets and renderFrame all return early on a null
        // engine.
        engine = null
    }

    // ---- setup -------------------------------------------------------------

    private fun initEngineAndLoad() {
        try {
            Filament.init()
            val e = Engine.create()
            engine = e
            renderer = e.createRenderer()
            renderer?.setClearOptions(
                Renderer.ClearOptions().apply {
                    clearColor = floatArrayOf(
                        srgbToLinear(0x16), srgbToLinear(0x1A), srgbToLinear(0x1F), 1f,
                    )
                    clear = true
                },
            )
            scene = e.createScene()
            val em = EntityManager.get()
            cameraEntity = em.create()
            // Aperture f/16, shutter 1/125 s, ISO 100. The sun intensity below is balanced against
            // this exposure.
            camera = e.createCamera(cameraEntity).apply { setExposure(16f, 1f / 125f, 100f) }
            view = e.createView().apply {
                scene = this@Hero3D.scene
                camera = this@Hero3D.camera
            }

            // Directional sun light.
            sunEntity = em.create()
            // 6500 K white for the sun.
            val (sr, sg, sb) = Colors.cct(6500f)
            LightManager.Builder(LightManager.Type.DIRECTIONAL)
                .color(sr, sg, sb)
                .intensity(60_000f)
                .direction(-0.45f, -0.8f, -0.4f)
                .castShadows(false)
                .build(e, sunEntity)
            scene?.addEntity(sunEntity)

            materialProvider = UbershaderProvider(e)
            assetLoader = AssetLoader(e, materialProvider!!, em)
            resourceLoader = ResourceLoader(e)
        } catch (t: Throwable) {
            fail("engine init: ${t.javaClass.simpleName}: ${t.message}")
            return
        }
        // KTX parse (createIndirectLight) and the GLB create are slow — off
        // the main thread.
        loadExecutor.execute { loadAssets() }
    }

    private fun loadAssets() {
        val e = engine ?: return
        try {
            val iblBytes = readAssetBytes("studio_env_ibl.ktx")
            // This parse and createAsset below run on loadExecutor. scene is set from this thread
            // before ready becomes true.
            indirectLight = KTX1Loader.createIndirectLight(e, wrapDirect(iblBytes))
            scene?.indirectLight = indirectLight

            val glbBytes = readAssetBytes("leaf-hero2.glb")
            note("hero3d: loading leaf-hero2.glb (${glbBytes.size} bytes)")
            val loaded = assetLoader?.createAsset(wrapDirect(glbBytes))
                ?: throw IllegalStateException("createAsset returned null")
            asset = loaded
            resourceLoader?.loadResources(loaded)
            // Called after loadResources, once the source bytes are no longer needed for resource
            // loading.
            loaded.releaseSourceData()

            loaded.boundingBox.let { box ->
                modelCenter = box.center
                modelHalf = box.halfExtent
            }
            // Add the renderables in batches until none are left.
            val entities = IntArray(128)
            while (true) {
                val n = loaded.popRenderables(entities)
                if (n == 0) break
                for (i in 0 until n) scene?.addEntity(entities[i])
            }
            findAccentMaterial(loaded)
            collectWheelNodes(loaded)
            ready = true
            note("hero3d: ready (centre ${modelCenter.joinToString()} half ${modelHalf.joinToString()})")
            // loadAssets runs on loadExecutor, so the callback is posted to the view's thread.
            surfaceView.post { onReady() }
        } catch (t: Throwable) {
            fail("asset load: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    // ---- material pulse ----------------------------------------------------

    /** Grab the `accent` GLB node's material instance — the charge-port ring. */
    private fun findAccentMaterial(asset: FilamentAsset) {
        val entity = asset.getFirstEntityByName("accent")
        if (entity == 0) {
            note("hero3d: no entity named 'accent' — port pulse unavailable")
            return
        }
        val e = engine ?: return
        val rm = e.renderableManager
        if (!rm.hasComponent(entity)) {
            note("hero3d: accent entity has no renderable — port pulse unavailable")
            return
        }
        val inst = rm.getInstance(entity)
        // Only primitive 0's material is used. A renderable with no primitives leaves
        // accentMaterial null and the pulse off.
        if (rm.getPrimitiveCount(inst) < 1) return
        accentMaterial = rm.getMaterialInstanceAt(inst, 0)
        note("hero3d: accent material = ${accentMaterial?.name}")
    }

    // ---- wheel spin --------------------------------------------------------

    /** Capture the wheel-assembly nodes by their GLB names, each with its
     *  unspun base transform and its corner hub centre. A name that doesn't
     *  resolve is skipped. */
    private fun collectWheelNodes(asset: FilamentAsset) {
        val e = engine ?: return
        val tm = e.transformManager
        val found = ArrayList<WheelNode>()
        for (name in WheelSpin.nodeNames()) {
            val entity = asset.getFirstEntityByName(name)
            if (entity == 0) continue
            val inst = tm.getInstance(entity)
            // Instance 0 means the entity has no transform component, so there is nothing to spin.
            if (inst == 0) continue
            found.add(
                WheelNode(
                    instance = inst,
                    base = tm.getTransform(inst, FloatArray(16)),
                    center = WheelSpin.centerFor(WheelSpin.cornerOf(name)),
                ),
            )
        }
        wheelNodes = found
        note("hero3d: ${found.size}/20 wheel nodes captured for the driving spin")
    }

    /** Drive the live wheel spin: while [driving], integrate the spin angle
     *  from the speed reading over [dtSec] and set each wheel assembly's
     *  instance-local transform = `composeSpin(base, center, θ)`. */
    private fun updateWheels(dtSec: Double) {
        if (!driving || wheelNodes.isEmpty()) return
        val e = engine ?: return
        // The angle accumulates without bound and SPIN_SIGN flips the spin direction. When driving
        // stops, wheels hold their last spun pose rather than returning to base.
        wheelAngleRad += WheelSpin.omegaRadPerSec(driveSpeedMps) * WheelSpin.SPIN_SIGN * dtSec
        val tm = e.transformManager
        val theta = wheelAngleRad.toFloat()
        for (w in wheelNodes) {
            try {
                tm.setTransform(
                    w.instance,
                    WheelSpin.composeSpin(w.base, w.center[0], w.center[1], w.center[2], theta),
                )
            } catch (ignored: Throwable) {
                // Best-effort per wheel: one node failing must not stop the rest.
            }
        }
    }

    // ---- frame loop --------------------------------------------------------

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (destroyed || !active) return
            renderFrame(frameTimeNanos)
            // Choreographer callbacks fire once, so the loop re-posts itself. Returning above
            // without re-posting ends the loop.
            choreographer.postFrameCallback(this)
        }
    }

    private fun renderFrame(frameTimeNanos: Long) {
        engine ?: return
        val sc = swapChain ?: return
        // Nothing renders until loadAssets has populated the scene.
        if (!ready) return

        // The first frame after a start uses a nominal 16 ms, because setRenderingActive(true)
        // resets lastFrameNs to 0. Later gaps are clamped to 0..0.1 s so a stall can't make the
        // ease or the wheel spin jump.
        val dt = if (lastFrameNs == 0L) {
            0.016
        } else {
            ((frameTimeNanos - lastFrameNs) / 1e9).coerceIn(0.0, 0.1)
        }
        lastFrameNs = frameTimeNanos
        // Exponential ease with τ = 0.2 s. At dt = 0.016, k ≈ 0.077; at the 0.1 s clamp, k ≈ 0.39.
        // Each frame closes that fraction of the gap whatever the frame rate.
        val k = 1.0 - exp(-dt * 5.0) // frame-rate-independent ease

        // Camera: ease toward the preset base (+the user's drag azimuth).
        val targetAz = HeroCam.baseAzimuthDeg(preset) + userOrbitDeg
        curAzimuth += (targetAz - curAzimuth) * k
        curElevation += (HeroCam.elevationDeg(preset) - curElevation) * k
        curDistanceScale += (HeroCam.distanceScale(preset) - curDistanceScale) * k
        curNoseBias += (HeroCam.noseBias(preset) - curNoseBias) * k

        updateCamera()
        updatePulse()
        updateWheels(dt)

        val r = renderer ?: return
        // beginFrame returns false when the frame is skipped. onFirstFrame fires only after a
        // frame was actually rendered.
        if (r.beginFrame(sc, frameTimeNanos)) {
            view?.let { r.render(it) }
            r.endFrame()
            if (!firstFrameFired) {
                firstFrameFired = true
                surfaceView.post { onFirstFrame() }
            }
        }
    }

    /**
     * Orbit-eye camera around the model centre. Distance comes from
     * [HeroCam.fitDistance] for the padded half extents and the aspect,
     * scaled by the preset. Look-at is shifted along the nose direction
     * (-Z) by the preset's nose bias.
     */
    private fun updateCamera() {
        val cam = camera ?: return
        // Before surfaceChanged the size is 0, which would give a zero or infinite aspect.
        if (surfaceW == 0 || surfaceH == 0) return
        val aspect = surfaceW.toDouble() / surfaceH.toDouble()
        // Pad the half length and half height for framing.
        val hHalf = modelHalf[2] + 0.35f
        val vHalf = modelHalf[1] + 0.25f
        val dist = HeroCam.fitDistance(hHalf, vHalf, aspect.toFloat()) * curDistanceScale

        val az = Math.toRadians(curAzimuth)
        val el = Math.toRadians(curElevation)
        // Direction from the model toward the camera, rotated about +Y.
        val towardX = -sin(az)
        val towardZ = -cos(az)
        val horiz = cos(el)
        val eyeX = modelCenter[0] + towardX * horiz * dist
        val eyeY = modelCenter[1] + sin(el) * dist
        val eyeZ = modelCenter[2] + towardZ * horiz * dist
        // The X term is always zero, so the look-at shifts only along Z. For example, half length
        // 2.2 with nose bias 0.1 moves it 0.22 toward -Z.
        val targetX = modelCenter[0] + modelHalf[2] * 0.0 * curNoseBias
        val targetY = modelCenter[1] + 0.05
        val targetZ = modelCenter[2] + modelHalf[2] * -1.0 * curNoseBias

        // 32° vertical field of view, with near/far planes at 0.1 and 100 scene units.
        cam.setProjection(HeroCam.FOV_DEG, aspect, 0.1, 100.0, Camera.Fov.VERTICAL)
        cam.lookAt(eyeX, eyeY, eyeZ, targetX, targetY, targetZ, 0.0, 1.0, 0.0)
    }

    /**
     * The breathing pulse: a sine with a 1.7 s period scaling the accent's
     * emissive RGB (0.041, 0.62, 0.21) between 0.55× and 2.0×.
     */
    private fun updatePulse() {
        if (accentMaterial == null || !charging) return
        val t = (System.nanoTime() - pulseStartNs) / 1e9
        // 3.69599… is 2π / 1.7, so the pulse has a 1.7 s period. phase runs 0..1.
        val phase = sin(3.6959913571644627 * t) * 0.5 + 0.5
        // strength spans 0.55 (phase 0) to 2.0 (phase 1). For example, green ranges from 0.62 ×
        // 0.55 ≈ 0.34 to 1.24.
        val strength = 1.45 * phase + 0.55
        setAccentEmissive(
            strength.toFloat() * 0.041f,
            strength.toFloat() * 0.62f,
            strength.toFloat() * 0.21f,
        )
    }

    private fun setAccentEmissive(r: Float, g: Float, b: Float) {
        val mi = accentMaterial ?: return
        // null means not probed yet, "" means probed and nothing matched (calls become no-ops),
        // and any other value is the cached parameter name.
        val name = emissiveParamName
        if (name != null) {
            if (name.isNotEmpty()) {
                try { mi.setParameter(name, r, g, b) } catch (ignored: Throwable) {}
            }
            return
        }
        // First call: find which emissive parameter the material accepts;
        // none found means no pulse.
        for (candidate in listOf("emissive", "emissiveFactor")) {
            try {
                mi.setParameter(candidate, r, g, b)
                emissiveParamName = candidate
                note("hero3d: accent emissive via '$candidate'")
                return
            } catch (ignored: Throwable) {
                // try the next candidate
            }
        }
        emissiveParamName = ""
        note("hero3d: accent emissive parameter not found — pulse unavailable")
    }

    // ---- touch: horizontal drag-orbit --------------------------------------

    private var lastTouchX = 0f

    /** Horizontal drag orbits the camera; the OnTouchListener wires it. */
    fun handleTouchEvent(v: android.view.View, ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (!touchNoteFired) {
                    touchNoteFired = true
                    note("hero3d: touch received")
                }
                lastTouchX = ev.x
                // Stops a scrolling parent from stealing the horizontal drag. It is released again
                // on up or cancel.
                v.parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - lastTouchX
                lastTouchX = ev.x
                val before = userOrbitDeg
                // 0.22 °/px, so a 100 px drag adds 22° before clampOrbit.
                userOrbitDeg = HeroCam.clampOrbit(userOrbitDeg + 0.22f * dx)
                if (!orbitNoteFired && userOrbitDeg != before) {
                    orbitNoteFired = true
                    note("hero3d: orbit applied (userOrbit ${"%.1f".format(Locale.US, userOrbitDeg)} deg)")
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.parent?.requestDisallowInterceptTouchEvent(false)
                // Consuming the events bypasses the normal click path, so performClick keeps
                // accessibility click handling.
                v.performClick()
                return true
            }
        }
        // Other actions, such as secondary pointers, are left unhandled.
        return false
    }

    // ---- surface + helpers -------------------------------------------------

    private fun createSwapChain(surface: Surface) {
        val e = engine ?: return
        // No new swap chain once teardown has begun.
        if (destroyed) return
        try {
            swapChain = e.createSwapChain(surface)
        } catch (t: Throwable) {
            fail("swapchain: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun destroySwapChain() {
        val e = engine ?: return
        // Errors are swallowed so surface loss or teardown always clears the reference.
        // flushAndWait lets queued frames finish before the surface goes.
        swapChain?.let { try { e.destroySwapChain(it); e.flushAndWait() } catch (ignored: Throwable) {} }
        swapChain = null
    }

    private fun fail(reason: String) {
        // Only the first failure is reported, and none after destroy. onFailed runs on the view's
        // thread.
        if (failed || destroyed) return
        failed = true
        note("hero3d FAILED: $reason — falling back to the drawn car")
        surfaceView.post { onFailed(reason) }
    }

    /** Reads a staged asset file from [packDir]. */
    private fun readAssetBytes(name: String): ByteArray = File(packDir, name).readBytes()

    // Filament reads from a direct buffer. flip() leaves position 0 and limit = size so the whole
    // file is visible.
    private fun wrapDirect(bytes: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
            .apply { put(bytes); (this as Buffer).flip() }

    /** Filament clear colours are linear; convert an sRGB channel (0–255). */
    private fun srgbToLinear(channel255: Int): Float {
        // Standard sRGB decode. For example, 0x16 = 22 → 0.086 → ≈ 0.008 linear.
        val c = channel255 / 255.0
        return (if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)).toFloat()
    }

    companion object {
        init {
            // The libraries load here only when nativesLoaded is not already true. The order
            // matters because gltfio and utils depend on filament-jni.
            if (!Hero3dPack.nativesLoaded) {
                try {
                    // Dependency order: filament-jni first, then gltfio-jni,
                    // then utils.
                    System.loadLibrary("filament-jni")
                    System.loadLibrary("gltfio-jni")
                    System.loadLibrary("filament-utils-jni")
                } catch (ignored: Throwable) {
                    // Fail soft: Filament.init()/AssetLoader construction
                    // surfaces the real error, caught in initEngineAndLoad().
                }
            }
        }
        // Keeps these Filament classes referenced.
        @Suppress("unused")
        private val forceRefs = listOf(
            VertexBuffer::class,
            IndexBuffer::class,
            RenderableManager::class,
        )
    }
}
