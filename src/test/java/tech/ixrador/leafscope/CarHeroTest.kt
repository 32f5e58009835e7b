/*
 * Checks the home screen's car hero, charging view and media strip through MainActivity under
 * Robolectric, then calls the rule objects behind them directly. start() records every controller
 * it builds so tearDown destroys them; tests that set up a dongle or a server build their own
 * controller and clean up in try/finally. Work off the main thread (link ticks, the pack download,
 * the 3D asset load) is reached through waitFor, which steps the looper clock 1.2 s at a time and
 * lets the threads run between idles. Qualifiers, prefs, the wall clock and a system property are
 * set per test, and the pack test clears its property and stops its server afterwards.
 */
package tech.ixrador.leafscope

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tech.ixrador.leafscope.stubs.LeafDongle
import tech.ixrador.leafscope.stubs.LocalServer
import tech.ixrador.leafscope.stubs.PackServer
import tech.ixrador.leafscope.stubs.SimCar
import java.time.Duration

/** J27–J30 through MainActivity, then the rules of the media strip, the hero gate, the turntable and the pack. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["tech.ixrador.leafscope"])
class CarHeroTest {
    /**
     * Getters, so each use reads the current application and wraps it in a new AppPrefs.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPrefs(app)

    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    // A live activity keeps its SessionLog listener, which would outlive this test.
    @After
    fun tearDown() = controllers.forEach { it.destroy() }

    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }.get()

    private fun MainActivity.textOf(id: Int) = findViewById<TextView>(id)!!.text.toString()
    // A home row opens its screen after the hero's turn, which idling the looper plays through.
    private fun MainActivity.click(id: Int) { findViewById<View>(id)!!.performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The hero is the slot's first child, so its class tells which hero the activity chose.
     */
    private fun MainActivity.heroIn(slot: Int): View = findViewById<FrameLayout>(slot)!!.getChildAt(0)

    // Link ticks, the pack download and the 3D asset load are awaited: the clock moves a tick at a
    // time and the background threads get a moment.
    private fun waitFor(what: () -> Boolean) {
        // Up to 600 rounds, 720 s of looper time in all; each round advances 1.2 s, then idles
        // four times after 4 ms sleeps. On timeout the last 30 SessionLog lines go into the
        // message.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
            repeat(4) { Thread.sleep(4); shadowOf(Looper.getMainLooper()).idle() }
            if (what()) return
        }
        throw AssertionError("timed out\n" + SessionLog.tail(30))
    }

    @Test
    fun landscapeWhileTheCarChargesShowsPillRateAndFinishAndKeepsTheScreenOn() {
        RuntimeEnvironment.setQualifiers("+land")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val dongle = LeafDongle(SimCar(socPct = 40.0, charging = true, chargeKw = 30.0))
        // The saved dongle points at the simulated car, which charges at 40% and 30 kW from the
        // first poll.
        prefs.saveDongle(AppPrefs.DongleInfo("SPP", dongle.attachSpp().address, "OBDII"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val a = controller.get()
            waitFor { a.textOf(R.id.tvCarChargeFinish).startsWith("Full at") }
            assertEquals("Charging", a.textOf(R.id.tvCarStatusPill))
            // A match looks like "40.0% · ≈ 29.5 kW": one decimal on both the SOC and the rate.
            assertTrue(a.textOf(R.id.tvCarChargeStats).matches(Regex("\\d+\\.\\d% · ≈ \\d+\\.\\d kW")))
            assertEquals("12 V battery 12.6 V", a.textOf(R.id.tvCar12v))
            assertTrue((a.heroIn(R.id.heroSlotCar) as TurntableHeroView).charging)
            // True while the window carries FLAG_KEEP_SCREEN_ON.
            val keepOn = { m: MainActivity -> m.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
            assertTrue(keepOn(a))
            prefs.carModeKeepAwake = false
            // The pref is read when an activity is created, so only the recreated one drops the
            // flag.
            assertFalse(keepOn(controller.recreate().get()))
        } finally {
            controller.destroy()
            dongle.close()
        }
    }

    @Test
    fun mediaStripShowsTheSessionAndItsButtonsAct() {
        RuntimeEnvironment.setQualifiers("+land")
        // Listing MediaListenerService in the enabled-listener setting is what grants the app
        // access to other apps' media sessions.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, MediaListenerService::class.java).flattenToString(),
        )
        val session = MediaSession(app, "player").controller
        shadowOf(session).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Road Song").build())
        shadowOf(session).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        // Registering the controller with the session manager shadow makes it the only session the
        // app can see.
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(session)
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val a = start()
        assertEquals("Road Song", a.textOf(R.id.tvMediaTitle))
        assertEquals("Pause", a.textOf(R.id.btnMediaPlayPause))
        a.click(R.id.btnMediaPlayPause)
        // The shadow records the last transport action, so the Pause button must have sent PAUSE.
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(session.transportControls).lastPerformedAction)
        assertEquals("Volume 46%", a.textOf(R.id.tvMediaVolume))
        a.click(R.id.btnVolUp)
        assertEquals("Volume 53%", a.textOf(R.id.tvMediaVolume))
    }

    @Test
    fun heroTurnsWithADragAndGoesHome() {
        val a = start()
        val hero = a.heroIn(R.id.heroSlot) as TurntableHeroView
        val t = SystemClock.uptimeMillis()
        hero.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400f, 50f, 0))
        // A 300 px leftward drag moves the frame while the finger is still down.
        hero.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100f, 50f, 0))
        assertNotEquals(0, hero.currentIndex)
        hero.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100f, 50f, 0))
        // After release, two seconds of animation bring the car back to frame 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, hero.currentIndex)
    }

    @Test
    fun aRowTurnsTheCarToItsSideThenOpensItsScreenAndATouchOpensItAtOnce() {
        val a = start()
        val hero = a.heroIn(R.id.heroSlot) as TurntableHeroView
        // Without idling, the turn is still running and the battery screen is not open yet.
        a.findViewById<View>(R.id.rowBattery)!!.performClick()
        assertNull(a.findViewById(R.id.btnBackBattery))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second lets the turn reach the side frame, and the screen then opens.
        assertEquals(TurntableMath.SIDE_INDEX, hero.currentIndex)
        a.click(R.id.btnBackBattery)
        // Back home the same car stands in its default pose again.
        assertEquals(TurntableMath.DEFAULT_INDEX, (a.heroIn(R.id.heroSlot) as TurntableHeroView).currentIndex)
        a.findViewById<View>(R.id.rowBattery)!!.performClick()
        val t = SystemClock.uptimeMillis()
        // A touch during the turn skips the rest of it, so the screen opens with no idling.
        hero.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400f, 50f, 0))
        assertNotNull(a.findViewById(R.id.btnBackBattery))
    }

    @Test
    fun aTurnThatEndedLetsTouchesDragAndTheRoadMovesWhileDriving() {
        val hero = start().heroIn(R.id.heroSlot) as TurntableHeroView
        var opened = 0
        hero.onTransitionTouch = { opened++ }
        // One second of idling lets this turn finish, so the later touch starts a drag and never
        // calls onTransitionTouch.
        hero.animateToFrame(TurntableMath.SIDE_INDEX, 450) {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val t = SystemClock.uptimeMillis()
        hero.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400f, 50f, 0))
        assertEquals(0, opened)
        // The first road dash, 50 ms apart on today's wall clock, on the turntable and the one picture.
        val dashes = mutableListOf<Float>()
        val canvas = object : Canvas() {
            // Records the left edge of each round rect drawn; the first one is taken as the first
            // road dash.
            override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, p: Paint) { dashes += l }
        }
        // The picture view uses the turntable's fallback bitmap and gets a 400×300 layout so it
        // has a size to draw in.
        val picture = HeroBitmapView(app).apply { bitmap = hero.fallbackBitmap; driving = true; layout(0, 0, 400, 300) }
        hero.driving = true
        // Pins the wall clock so both views start from the same time; the 50 ms idle then moves it
        // forward.
        SystemClock.setCurrentTimeMillis(1_797_000_000_000L)
        for (view in listOf(hero, picture)) {
            view.draw(canvas)
            val before = dashes.first().also { dashes.clear() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            view.draw(canvas)
            assertNotEquals(before, dashes.first())
            dashes.clear()
        }
    }

    @Test
    fun packDownloadsFromTheStandInAndTheCarGoes3d() {
        val pack = PackServer()
        val server = LocalServer().also { pack.addTo(it) }.start()
        // The system property sends the app's pack download to the local server.
        System.setProperty(PackServer.PROPERTY, server.baseUrl + PackServer.PATH)
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            var a = controller.get()
            a.click(R.id.rowService)
            a.click(R.id.swHero3d)
            // 3D is switched on and saved before the pack exists, so the hero stays a
            // TurntableHeroView until the pack is ready.
            a.click(R.id.btnSaveSettings)
            // An incomplete pack fails with its reason, and the turntable stays the hero.
            pack.leaveOut = Hero3dPack.IBL_NAME
            a.click(R.id.btnHero3dPack)
            waitFor { a.textOf(R.id.tvHero3dState).startsWith("Failed") }
            assertEquals("Failed: pack zip is missing studio_env_ibl.ktx", a.textOf(R.id.tvHero3dState))
            a.click(R.id.btnBackService)
            assertTrue(a.heroIn(R.id.heroSlot) is TurntableHeroView)
            a.click(R.id.rowService)
            pack.leaveOut = null
            a.click(R.id.btnHero3dPack)
            waitFor { a.textOf(R.id.tvHero3dState).startsWith("Ready") }
            assertEquals("Remove", a.textOf(R.id.btnHero3dPack))
            a.click(R.id.btnBackService)
            // A SurfaceView in the slot means the live 3D hero replaced the turntable.
            assertTrue(a.heroIn(R.id.heroSlot) is SurfaceView)
            // The attempt flag clears once the 3D start completes, and the latch stays off.
            waitFor { !prefs.hero3dAttempt }
            assertFalse(prefs.hero3dLatchedOff)
            // A start that never finished (the process died in it) latches 3D off.
            prefs.hero3dAttempt = true
            a = controller.recreate().get()
            assertTrue(a.heroIn(R.id.heroSlot) is TurntableHeroView)
            assertTrue(prefs.hero3dLatchedOff)
        } finally {
            // Runs even when an assertion failed, so later tests get the default pack URL and no
            // server is left running.
            System.clearProperty(PackServer.PROPERTY)
            server.stop()
        }
    }

    @Test
    fun mediaStripLogicStates() {
        assertEquals(MediaStripLogic.ACCESS_HINT, MediaStripLogic.stripState(false, null, 7, 15).hintText)
        assertEquals("Nothing playing", MediaStripLogic.stripState(true, null, 7, 15).titleText)
        // A blank title becomes "Unknown track", artist and player are joined with " · ", and 7 of
        // 15 shows as 46%.
        val s = MediaStripLogic.stripState(true, MediaSessionInfo(" ", "Artist", "Player", false), 7, 15)
        assertEquals(listOf("Unknown track", "Artist · Player", "Volume 46%"), listOf(s.titleText, s.subtitleText, s.volumeText))
        // A zero maximum gives a dash instead of a percentage.
        assertEquals("Volume —", MediaStripLogic.volumeText(3, 0))
        // A playing session wins; else the first with track info.
        val paused = MediaSessionInfo("A", null, null, false)
        val playing = MediaSessionInfo(null, null, null, true)
        assertEquals(playing, MediaStripLogic.pickSession(listOf(paused, playing)))
        // With nothing playing, a session with only a player name loses to one with a title.
        assertEquals(paused, MediaStripLogic.pickSession(listOf(MediaSessionInfo(null, null, "X", false), paused)))
    }

    @Test
    fun heroGateTurntableAndPackRules() {
        assertEquals(HeroGate.Tier.LIVE_3D, HeroGate.tier(enabled = true, latchedOff = false, packReady = true))
        assertEquals(HeroGate.Tier.BITMAP, HeroGate.tier(enabled = true, latchedOff = true, packReady = true))
        // The cases require all three: enabled, not latched off and a ready pack; either disabled
        // or latched off falls back to BITMAP.
        assertEquals(HeroGate.Tier.BITMAP, HeroGate.tier(enabled = false, latchedOff = false, packReady = true))
        assertTrue(HeroGate.shouldLatchOff(true))
        // Leftward drag advances; the loop wraps both ways.
        assertEquals(8, TurntableMath.frameForDrag(5, -130f, 40f))
        // A rightward 120 px drag moves 3 frames back, from 1 to -2, which wraps to 22 on a
        // 24-frame loop.
        assertEquals(22, TurntableMath.frameForDrag(1, 120f, 40f))
        // From 22 to 1 is 3 steps forward (22, 23, 0, 1), shorter than 21 steps back.
        assertEquals(3, TurntableMath.shortestDelta(22, 1))
        assertNull(Hero3dPack.zipProblem(Hero3dPack.REQUIRED_FILES.toSet()))
        // Removing two required names yields one message that lists both missing files.
        assertEquals(
            "pack zip is missing pack.json, libgltfio-jni.so",
            Hero3dPack.zipProblem(Hero3dPack.REQUIRED_FILES.toSet() - "pack.json" - "libgltfio-jni.so"),
        )
    }
}
