/*
 * Exercises MainActivity end to end under Robolectric through a few input helpers (show, tap,
 * advertise, switchAdapter), then reads the outcome back from the root background color, the two
 * image wrappers, the debug texts and the platform shadows. Each input helper ends by idling the
 * main looper, so work the activity posted is done before a test asserts. device() runs before
 * every test; launch() then builds and resumes the activity, so it must precede every helper that
 * reaches the activity. Private timestamps on the content handler are reached by reflection
 * through field and rewind.
 */
package de.wellavel.relight_standard

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import de.wellavel.relight_standard.json.JsonData
import de.wellavel.relight_standard.utils.Logging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Drives MainActivity as a device does: Robolectric's shadows play Bluetooth, camera, vibrator and
 * the started activities, and stubs/receiver answers the native bridge. MainActivity's timer tokens,
 * the fps window and the vibration gate read the real clock, while the looper's time is virtual:
 * tokens are kept apart by letting the clock tick once, and the two windows are rewound.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application's shadow records granted permissions, started activities and registered
     * receivers, and the tests read all three from it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One adapter object is shared by the setup, by advertise (for its remote device) and by
     * scanCallbacks (through its LE scanner's shadow).
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set only by launch or by a test that builds the activity itself; reading activity before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, not a stored value, so after a test rebuilds controller it yields the new
     * activity.
     */
    private val activity get() = controller.get()

    /**
     * Expected backgrounds: black right after a later launch, red once a Bluetooth permission is
     * denied or the adapter is off, orange after the idle spans in the launch and parser tests.
     */
    private val black = Color.rgb(0, 0, 0)
    private val red = Color.rgb(200, 0, 0)
    private val orange = Color.rgb(255, 160, 0)

    /**
     * Runs before every test, so launchWithoutBluetoothLeFinishes must switch the feature off
     * again before it builds.
     */
    @Before
    fun device() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
    }

    /** Starts the app past its splash as a later launch, whose marker file makes it send "start". */
    private fun launch(granted: Boolean = true) {
        // With granted false nothing is granted, and the activity's permission request stays open
        // for the test to answer with onRequestPermissionsResult.
        if (granted) shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN)
        // Created before setup so it already exists when the activity starts;
        // launchShowsSplashThenTheNativeStart first builds without it and gets a different
        // background after the same 1500 ms.
        File(app.filesDir, "firstStart").createNewFile()
        // setup() carries the activity through create, start and resume in one call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // 1500 ms of virtual time is what launchShowsSplashThenTheNativeStart needs before the
        // splash color gives way.
        idle(1500)
    }

    /**
     * Runs every main-looper task due within ms of virtual time and moves that clock on; idle(0)
     * runs only what is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the real clock move on, so that a timer token set next differs from the ones before. */
    private fun tick() {
        // Spins until the millisecond value changes, which takes at most about one millisecond of
        // real time.
        val now = System.currentTimeMillis()
        while (System.currentTimeMillis() == now) Thread.onSpinWait()
    }

    /**
     * getDeclaredField sees only fields declared on the runtime class itself, not inherited ones,
     * and throws NoSuchFieldException for a wrong name.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /**
     * setLong throws IllegalArgumentException unless the field is a long, so only long timestamps
     * can be rewound.
     */
    private fun rewind(owner: Any, name: String) = field(owner, name).setLong(owner, 0)

    /**
     * The cast assumes the root layout's background is a ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    private fun background() = (view<View>(R.id.sample_main_layout).background as ColorDrawable).color

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Null when the wrapper has no child, which is how the tests see that the content carries no
     * image; only the first child is looked at.
     */
    private fun image(wrapper: Int = R.id.imageWrapper) =
        view<FrameLayout>(wrapper).let { if (it.childCount > 0) it.getChildAt(0) as ImageView else null }

    /**
     * Sends a content JSON string straight to the content handler; the !! fails if launch has not
     * run yet.
     */
    private fun show(json: String) = activity.mContentHandler!!.handleJson(JsonData(json))

    /**
     * x and y are fractions of the view's size: tap(0.75f, 0.5f) on a wrapper 480 px wide lands at
     * x = 360.
     */
    private fun tap(x: Float, y: Float, id: Int = R.id.imageWrapper) {
        val wrapper = view<View>(id)
        // Only an ACTION_DOWN is sent, never an ACTION_UP, so every tap test rests on the activity
        // reacting to the down event alone.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * wrapper.width, y * wrapper.height, 0))
        idle(0)
    }

    /**
     * Read anew on every call, so comparing two reads shows whether the scan was restarted.
     */
    private fun scanCallbacks() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    /** Hands one advertisement to every scan the app runs, as the Bluetooth stack does. */
    private fun advertise(payload: ByteArray, rssi: Int = -60, id: Int = 0) {
        tick()
        // Builds one manufacturer-specific AD structure (type 0xFF): the length byte counts the
        // type, two id bytes and the payload, so a 27-byte payload gives 30. The id becomes the
        // low byte of the little-endian manufacturer id.
        val record = byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), id.toByte(), 0) + payload
        // The fixed address is what the mac debug line shows in
        // advertisementsReachTheNativeParser.
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0)
        // Delivered only to callbacks that are registered, so with no scan running (permission
        // missing, activity paused) the advertisement is lost.
        for (callback in scanCallbacks()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        idle(0)
    }

    /** Switches the adapter and sends its state broadcast, as the system does. */
    private fun switchAdapter(on: Boolean) {
        // The shadow change alone notifies nobody; only the broadcast below reaches the activity's
        // receiver.
        shadowOf(adapter).setEnabled(on)
        val state = if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        idle(0)
    }

    /**
     * Color bytes go at offsets 0 to 2 and flags at 3, with the rest zero; values above 127 wrap
     * in toByte (200 becomes -56) but keep their bits.
     */
    private fun payload(red: Int, green: Int, blue: Int, flags: Int = 0) =
        ByteArray(27).also { it[0] = red.toByte(); it[1] = green.toByte(); it[2] = blue.toByte(); it[3] = flags.toByte() }

    @Test
    fun launchShowsSplashThenTheNativeStart() {
        // Built without launch: no marker file and no granted permissions, unlike the second start
        // below.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(Color.rgb(83, 138, 135), background())
        assertNotNull(image())
        idle(1500)
        assertEquals(Color.rgb(0, 0, 128), background())

        // The first activity is torn down before launch builds a second one, which starts black
        // and turns orange after a further 3000 ms.
        controller.pause().stop().destroy()
        launch()
        assertEquals(black, background())
        idle(3000)
        assertEquals(orange, background())
    }

    @Test
    fun launchWithoutBluetoothLeFinishes() {
        // Switched off before the build, so the activity finds no BLE while it is created.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(app.getString(R.string.ble_not_support), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun contentFollowsEveryType() {
        launch()
        val splash = image()!!
        // The bitmap width depends on screen density: the same file gives 144 once the qualifiers
        // below switch to xhdpi.
        assertEquals(96, (splash.drawable as BitmapDrawable).bitmap.width)
        assertEquals(Gravity.CENTER, (splash.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, splash.layoutParams.width)
        assertEquals(255, splash.imageAlpha)

        // The image is the splash file again, so the ImageView is kept (assertSame) and only its
        // alpha and the background change.
        show("""{"content": {"type": "Image", "filename": "RELIGHT_Splash.png", "red": 1, "green": 2, "blue": 3, "alpha": 90}}""")
        assertSame(splash, image())
        assertEquals(90, splash.imageAlpha)
        assertEquals(Color.rgb(1, 2, 3), background())

        show("""{"content": {"type": "Color", "red": 4, "green": 5, "blue": 6}}""")
        assertNull(image())
        assertEquals(Color.rgb(4, 5, 6), background())

        // setQualifiers applies to resources loaded afterwards, so only the next image is decoded
        // at the new density.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-xhdpi")
        show("""{"content": {"type": "Image", "filename": "RELIGHT_Splash.png", "aspect": "Fill", "red": 0, "green": 0, "blue": 0}}""")
        assertEquals(144, (image()!!.drawable as BitmapDrawable).bitmap.width)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, image()!!.layoutParams.width)

        // Debug content shows the debug container, and the next Color content hides it again.
        show("""{"content": {"type": "Debug", "red": 7, "green": 8, "blue": 9}}""")
        assertEquals(View.VISIBLE, view<View>(R.id.debugContainer).visibility)
        assertEquals("Version: 1.0.6", text(R.id.version))
        show("""{"content": {"type": "Color", "red": 7, "green": 8, "blue": 9}}""")
        assertEquals(View.GONE, view<View>(R.id.debugContainer).visibility)

        // handleContentMessage is private, so it is called by reflection; both replies return null
        // and leave the last background as it was.
        val handleContentMessage = MainActivity::class.java.getDeclaredMethod("handleContentMessage", String::class.java)
        handleContentMessage.isAccessible = true
        for (reply in listOf("unchanged", "{not json")) {
            assertNull(handleContentMessage.invoke(activity, reply))
            assertEquals(Color.rgb(7, 8, 9), background())
        }
    }

    @Test
    fun overlayFadesAndComesBackOnTouch() {
        launch()
        // Flag 4 puts an image in the overlay wrapper on top of the advertised color.
        advertise(payload(10, 20, 30, flags = 4))
        val overlay = view<FrameLayout>(R.id.overlayImageWrapper)
        assertNotNull(image(R.id.overlayImageWrapper))
        assertEquals(Color.rgb(10, 20, 30), background())

        // the fade's java.util.Timer runs in real time and hands the views to the main thread
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s of real time until the fade's timer has queued work; isIdle turns false
        // once a task is waiting.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // While the fade is pending the overlay has no touch listener; 500 ms of virtual time then
        // brings its alpha to 0.
        assertNull(shadowOf(overlay).onTouchListener)
        assertEquals(1f, overlay.alpha)
        idle(500)
        assertEquals(0f, overlay.alpha)

        tap(0.5f, 0.5f, R.id.overlayImageWrapper)
        assertEquals(1f, overlay.alpha)

        // Without flag 4 the overlay image is removed.
        advertise(payload(10, 20, 31))
        assertNull(image(R.id.overlayImageWrapper))
    }

    @Test
    fun tapsRunTheButtonsActions() {
        launch()
        // A tap in the centre changes nothing and starts no activity, while the right quarter
        // opens a browser VIEW intent and the left quarter shows the debug view on gray.
        tap(0.5f, 0.5f)
        assertEquals(black, background())
        assertNull(shadowOf(app).nextStartedActivity)

        tap(0.75f, 0.5f)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://example.org/"), browser.data)

        tap(0.25f, 0.5f)
        assertEquals(Color.rgb(64, 64, 64), background())
        assertEquals(View.VISIBLE, view<View>(R.id.debugContainer).visibility)

        // Denying only the scan permission turns the screen red, and after that a centre tap opens
        // this app's details in the system settings.
        activity.onRequestPermissionsResult(105, arrayOf(Manifest.permission.BLUETOOTH_SCAN), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(red, background())
        tap(0.5f, 0.5f)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)
    }

    @Test
    fun bluetoothIsAskedForOnceAndFollowsTheReply() {
        launch(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(105, request.requestCode)
        assertEquals(setOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN),
            request.requestedPermissions.toSet())
        assertTrue(scanCallbacks().isEmpty())

        // IntArray(3) is all zeros, which is PERMISSION_GRANTED for each of the three permissions,
        // so one scan starts.
        activity.onRequestPermissionsResult(105, request.requestedPermissions, IntArray(3))
        assertEquals(1, scanCallbacks().size)

        // first_start stops the scan; a later start makes no second request (the recorded request
        // is the same object) and shows red.
        activity.doAction("first_start")
        assertTrue(scanCallbacks().isEmpty())

        activity.doAction("start")
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        assertEquals(red, background())
    }

    @Test
    fun advertisementsReachTheNativeParser() {
        launch()
        // The left tap shows the debug texts, and zeroing mStart makes the fps window count this
        // advertisement alone, giving "fps: 1".
        tap(0.25f, 0.5f)
        rewind(activity.mContentHandler!!, "mStart")
        advertise(payload(10, 20, 30), rssi = -70)
        assertEquals(Color.rgb(10, 20, 30), background())
        assertEquals("fps: 1", text(R.id.frames))
        assertEquals("Proven: 1", text(R.id.proven))
        assertEquals("rssi: -70.0", text(R.id.rssi))
        assertEquals("mac: 00:11:22:33:44:55", text(R.id.mac))

        // A 26-byte payload and a manufacturer id of 1 are both ignored: the color and the proven
        // count stay as they were.
        advertise(ByteArray(26) { 1 })
        advertise(payload(1, 1, 1), id = 1)
        assertEquals(Color.rgb(10, 20, 30), background())
        assertEquals("Proven: 1", text(R.id.proven))

        // The color holds for 29 s after the last accepted advertisement and falls back to orange
        // once 30 s have passed.
        idle(29_000)
        assertEquals(Color.rgb(10, 20, 30), background())
        idle(1_000)
        assertEquals(orange, background())
    }

    @Test
    fun watchdogAndAdapterStateDriveTheScan() {
        launch()
        // After 3000 ms the scan is replaced: still one callback, but the list differs from the
        // one read at launch.
        val first = scanCallbacks()
        idle(3000)
        assertEquals(1, scanCallbacks().size)
        assertNotEquals(first, scanCallbacks())

        switchAdapter(on = false)
        assertTrue(scanCallbacks().isEmpty())
        assertEquals(red, background())

        switchAdapter(on = true)
        assertEquals(1, scanCallbacks().size)

        // The adapter is turned off without a broadcast, so only the start action and the resume
        // can notice it.
        shadowOf(adapter).setEnabled(false)
        activity.doAction("start")
        controller.pause().resume()
        assertEquals(red, background())
    }

    @Test
    fun effectsSwitchTorchAndVibration() {
        // The camera with a flash is registered before launch so the activity can find it when it
        // starts.
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", flash)
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        launch()

        // Flag 1 switches the torch on, and the next advertisement without it switches it off.
        advertise(payload(1, 1, 1, flags = 1))
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        advertise(payload(1, 1, 1))
        assertFalse(shadowOf(cameras).getTorchMode("0"))

        // Flag 2 vibrates for 500 ms. Once lastVibrate is zeroed, the same stored state vibrates
        // again at the next 500 ms step, but not after a payload without flag 2.
        advertise(payload(1, 1, 1, flags = 2))
        assertTrue(vibrator.isVibrating)
        assertEquals(500, vibrator.milliseconds)
        idle(600)
        assertFalse(vibrator.isVibrating)
        // mSpecial is a private object on the content handler that holds lastVibrate.
        val special = field(activity.mContentHandler!!, "mSpecial").get(activity.mContentHandler)
        rewind(special, "lastVibrate")
        idle(500)
        assertTrue(vibrator.isVibrating)

        advertise(payload(1, 1, 2))
        idle(600)
        rewind(special, "lastVibrate")
        idle(1100)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun lifecycleAndLogging() {
        launch()
        val flags = activity.window.decorView.systemUiVisibility
        // Both bits are masked out and must both be set; other visibility bits are ignored.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN, flags and (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        controller.pause()
        assertTrue(scanCallbacks().isEmpty())
        controller.resume()
        assertEquals(1, scanCallbacks().size)

        // Back moves the task behind others instead of finishing the activity.
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)

        controller.pause().stop().destroy()
        // After destroy, no registered receiver has a class nested in MainActivity.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == MainActivity::class.java })

        // With DEBUG set before init, hasDebugLogLevel reports true.
        Logging.logLevel = Log.DEBUG
        Logging.init(app)
        assertTrue(Logging.hasDebugLogLevel())
        // At WARN the info line is dropped and only the warning reaches the log.
        Logging.logLevel = Log.WARN
        ShadowLog.clear()
        Logging.info("hidden")
        Logging.warn("shown")
        assertEquals(listOf("shown"), ShadowLog.getLogs().map { it.msg })
        Logging.logLevel = Log.ERROR
    }
}
