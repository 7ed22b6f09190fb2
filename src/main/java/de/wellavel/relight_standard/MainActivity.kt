/*
 * Shows content chosen by a native bridge and feeds it Bluetooth LE advertisements. Actions from
 * taps, startup and Bluetooth events go through doAction to mRustBridge. The returned JSON string
 * is passed to ContentHandler and also decides whether scanning runs. Scanning is driven by two
 * delayed callbacks on mTimer: a restart timer that restarts the scan when results stop, and a
 * timeout timer that reports a timeout. Each callback checks a timestamp token, so a newer
 * schedule or a reset to zero cancels an older one.
 */
package de.wellavel.relight_standard

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import de.wellavel.relight.RustBridge
import de.wellavel.relight_standard.json.JsonData
import de.wellavel.relight_standard.utils.Logging

import java.io.File
import java.nio.ByteBuffer

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class MainActivity : Activity() {

    // The permission dialog is only shown on the first request
    private var mHasPermissionAsked  = false
    /**
     * Cached result of the last permission check, trusted for 5000 ms after a successful check.
     */
    private var mHasPermission = false

    /**
     * Guards startBluetooth and stopBluetooth so a scan is never started twice and stopping an
     * idle scanner does nothing.
     */
    private var mBluetoothStarted = false;
    private var mLastSuccessfulPermissionCheck: Long = 0

    /**
     * Token for the pending timeout callback; zero means no timeout should fire.
     */
    private var mLastTimeoutTimerTime: Long = 0
    /**
     * Token for the pending restart callback; stopBluetooth zeroes it so a queued restart does
     * nothing.
     */
    private var mLastRestartTimerTime: Long = 0

    // Load the native 'receiver' library before the bridge is created.
    init {
        System.loadLibrary("receiver")
    }

    private val mRustBridge: RustBridge = RustBridge()

    var mContentHandler: ContentHandler? = null
    private val mScanCallback: SampleScanCallback = SampleScanCallback()

    /**
     * All scan timers are posted here on the main looper, so the token fields are only read and
     * written on the UI thread.
     */
    private var mTimer: Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            closeApplication()
            return;
        }
        // Splash content is shown first; the native start action only runs 1500 ms later through
        // startApplication.
        mTimer = Handler(Looper.getMainLooper())

        Logging.init(application)

        // Must exist before handleJson and before the touch listener, which both dereference it
        // with !!.
        mContentHandler = ContentHandler(this)

        setContentView(R.layout.loader)

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Bluetooth on/off broadcasts go to mReceiver, which starts or stops scanning; it is
        // unregistered in onDestroy.
        this.registerReceiver(mReceiver, filter)

        val startJson = "{\"content\":{\"type\": \"Image\", \"filename\": \"RELIGHT_Splash.png\", \"red\": 83, \"green\": 138, \"blue\": 135, \"alpha\": 255}}"
        mContentHandler?.handleJson(JsonData(startJson))

        Handler().postDelayed({
            startApplication()
        }, 1500)

        registerClickManager()
    }

    override fun onDestroy() {
        super.onDestroy()
        mContentHandler?.release()
        // the receiver is not registered when onCreate closed the app early
        try {
            this.unregisterReceiver(mReceiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Sends the task to the background instead of finishing, so the activity and its state stay
     * alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    private fun registerClickManager() {
        var layout = findViewById<FrameLayout>(R.id.imageWrapper)
        layout.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        // find clicked button and do action

                        val x = event.x / layout.width
                        // Touch coordinates are scaled to 0..1 of the wrapper size, e.g. a tap at
                        // x=540 on a 1080 px wide layout gives 0.5.
                        val y = event.y / layout.height
                        // A null action means no button was hit; the touch is still consumed.
                        val action = mContentHandler!!.obtainClickedButtonAction(x, y) ?: return true

                        doAction(action)

                    }
                }
                return true
            }
        })
    }

    override fun onResume() {
        super.onResume()

        val decorView = getWindow().getDecorView()
        val uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        decorView.setSystemUiVisibility(uiOptions)

        // Immersive fullscreen is set again on every resume, and the screen is kept on while the
        // activity is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Scanning only resumes here if permissions are already granted; no dialog is shown from
        // onResume.
        if(hasPermission()) {
            startBluetooth()
        }
    }

    override fun onPause() {
        super.onPause()
        // Scanning stops whenever the activity leaves the foreground; onResume starts it again.
        stopBluetooth()
    }

    /**
     * Returns true exactly once per install: the first call creates an empty marker file in
     * filesDir, and later calls find it.
     */
    private fun firstStart(): Boolean {
        val file = File(filesDir.toString() + "/", "firstStart")
        if(file.exists())
            return false
        file.createNewFile()
        return true
    }

    private fun startApplication() {
        // On the first launch on API 23+, the native side gets "first_start" and no timeout is
        // scheduled; every other start sends "start" and arms the 3000 ms timeout.
        if(firstStart() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            doAction("first_start")
        } else {
            doAction("start")
            scheduleTimeoutTimer()
        }
    }

    private fun closeApplication() {
        Toast.makeText(this, R.string.ble_not_support, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Returns the parsed JSON after applying it, or null for a missing, "unchanged" or unparsable
     * message; in those cases nothing is shown and the Bluetooth state is left alone.
     */
    private fun handleContentMessage(contentJsonString: String?): JsonData? {
        if(Logging.hasDebugLogLevel())
            Logging.debug("Test: Handle content $contentJsonString")

        if(contentJsonString == null) {
            if(Logging.hasErrorLogLevel())
                Logging.error("Empty content message.")
            return null
        }

        if("unchanged" == contentJsonString) {
            return null
        }

        var json: JsonData

        try {
            json = JsonData(contentJsonString)
        } catch(e: Exception) {
            if(Logging.hasErrorLogLevel())
                Logging.error("Invalid json")
            return null
        }

        mContentHandler!!.handleJson(json)

        // handle bluetooth
        handleBluetoothState(json)

        return json
    }

    private fun handleBluetoothState(json: JsonData) {
        // A missing or false "bluetooth" flag stops scanning; true starts it if permissions allow.
        if (json.obtainNonEmptyBooleanWithPath("bluetooth", false)) {

            // Only the first request shows the system dialog; its result arrives in
            // onRequestPermissionsResult, so bluetoothDisabled is not called yet.
            val forcePermissionDialog = !mHasPermissionAsked

            mHasPermissionAsked = true

            if(!this.hasPermission(forcePermissionDialog)) {
                if(!forcePermissionDialog) {
                    // bluetooth disabled
                    bluetoothDisabled()
                }
                return
            }

            startBluetooth()
        } else {
            stopBluetooth()
        }
    }

    /**
     * Two actions are handled locally: opening the settings screen, and "external:"-prefixed URLs.
     * Any other action goes to the native bridge, whose reply is handled as content.
     */
    internal fun doAction(action: String) {
        if(Logging.hasDebugLogLevel())
            Logging.debug("Test: Handle action: $action")

        if(action == "openBluetoothSettings") {
            openBluetoothSettings()
            return
        }

        val externalMarker = "external:"
        if(action.startsWith(externalMarker)) {
            val url = action.substring(externalMarker.length)
            openUrl(url)
            return
        }

        val content = mRustBridge.handleAction(action)
        handleContentMessage(content)
    }

    private fun openBluetoothSettings() {

        // Below API 23 the Bluetooth settings screen opens; from 23 on, the app's details page
        // opens instead, where runtime permissions can be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val intent = Intent()
            intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
            startActivity(intent)
        } else {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }

    fun openUrl(url: String) {
        val uri:Uri? = Uri.parse(url)
        if(uri == null) {
            if(Logging.hasErrorLogLevel())
                Logging.error("OpenUrl intent: Invalid url format")
            return
        }
        // Posted to the main looper and started from the application context, which is why
        // FLAG_ACTIVITY_NEW_TASK is set; a missing handler is only logged.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                    application.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    if(Logging.hasErrorLogLevel())
                        Logging.error("There is not activity which can handle this file.")
                }
            }
        })
        return
    }

    private fun bluetoothDisabled() {
        doAction("bluetooth_disabled")
    }

    private fun bluetoothTimeout() {
        doAction("bluetooth_timeout")
    }

    /**
     * Writing the current time as a token makes older pending timeouts stale. For example,
     * scheduling at t=1000 and again at t=1500 leaves only the second callback active, since the
     * first sees 1500 != 1000.
     */
    private fun scheduleTimeoutTimer(time: Long = 3000) {
        if (Logging.hasDebugLogLevel())
            Logging.debug("Schedule timeout timer")

        mLastTimeoutTimerTime = System.currentTimeMillis()
        val timerStart = mLastTimeoutTimerTime
        mTimer.postDelayed(
            {
                if (timerStart == mLastTimeoutTimerTime) {
                    if (Logging.hasDebugLogLevel())
                        Logging.debug("Run timeout timer")
                    bluetoothTimeout()
                }
            }, time
        )

    }

    /**
     * Every scan result calls this, so a restart only happens after 3000 ms with no results at
     * all.
     */
    private fun scheduleRestartTimer() {
        mLastRestartTimerTime = System.currentTimeMillis()
        val timerStart = mLastRestartTimerTime
        mTimer.postDelayed(
            {
                if (timerStart == mLastRestartTimerTime)
                    restartBluetooth()
            }, 3000
        )

    }

    /**
     * Stops any running scan and starts it again with low-latency, unbatched reporting, then arms
     * the restart timer. A missing adapter closes the app; a disabled adapter or any exception
     * clears the timeout token and reports the disabled action.
     */
    private fun restartBluetooth() {
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                closeApplication()
                return
            }

            if (!adapter.isEnabled) {
                mLastTimeoutTimerTime = 0
                bluetoothDisabled()
                return
            }

            val provider = BluetoothLeScannerCompat.getScanner()
            provider.stopScan(mScanCallback)

            val settings = ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .setUseHardwareBatchingIfSupported(true).build()
            provider.startScan(null, settings, mScanCallback)

            mBluetoothStarted = true

            scheduleRestartTimer()
        } catch (e: Exception) {
            mLastTimeoutTimerTime = 0
            bluetoothDisabled()
        }
    }

    private fun startBluetooth() {

        // Already scanning: nothing happens, and the pending timeout is not re-armed.
        if (mBluetoothStarted) return

        scheduleTimeoutTimer()
        restartBluetooth();

    }

    private fun stopBluetooth() {

        if (!mBluetoothStarted) return

        // Zeroing both tokens turns the queued timeout and restart callbacks into no-ops.
        mLastTimeoutTimerTime = 0
        mLastRestartTimerTime = 0
        val provider = BluetoothLeScannerCompat.getScanner()
        provider.stopScan(mScanCallback)

        mBluetoothStarted = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var hasAll = true
        for (i in permissions.indices) {
            // Any result other than PERMISSION_GRANTED is a denial, and any denial reports the
            // disabled action.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                hasAll = false
            }
        }
        if (hasAll) {
            startBluetooth()
        } else {
            bluetoothDisabled()
        }
    }

    @Suppress("DEPRECATION")
    private fun hasPermission(requestPermissionDialog: Boolean = false): Boolean {

        // Skips the system checks for 5000 ms after a successful check, e.g. a success at t=10000
        // is reused until t=14999.
        if (mHasPermission && mLastSuccessfulPermissionCheck + 5000 > System.currentTimeMillis())
            return true

        val permissions = arrayListOf(
            android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.BLUETOOTH)

        // Above API 32, BLUETOOTH_SCAN is requested; otherwise both location permissions are
        // requested, which LE scanning needs on those versions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            permissions.add(android.Manifest.permission.BLUETOOTH_SCAN)
        } else {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        // Collects only the permissions not yet granted, so the dialog asks for just the missing
        // ones.
        val missingPermissions = ArrayList<String>()
        for (it in permissions) {
            if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(it)
            }
        }

        if (missingPermissions.size == 0) {
            mLastSuccessfulPermissionCheck = System.currentTimeMillis()
            mHasPermission = true
            return true
        }

        if (requestPermissionDialog) {
            // The dialog only opens when asked to; its result comes back to
            // onRequestPermissionsResult with request code 105.
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), 105)
        }
        mHasPermission = false
        return false
    }

    /**
     * Handles each advertisement and passes qualifying ones to the native bridge together with the
     * device address and RSSI.
     */
    private inner class SampleScanCallback : ScanCallback() {
        override fun onScanResult(type: Int, result: ScanResult) {
            super.onScanResult(type, result)
            // Any result, even one that is ignored below, pushes the restart timer back.
            scheduleRestartTimer()
            val scanRecord = result.scanRecord
            if (scanRecord != null) {
                // Only manufacturer-specific data under ID 0 with exactly 27 bytes is used;
                // anything else is dropped.
                val data = scanRecord.getManufacturerSpecificData(0)?: return
                if(data.size != 27) {
                    return
                }

                val address = result.device.address?: return
                mContentHandler!!.handleFrames()

                // Copies the payload into a direct buffer of the same 27 bytes for the native
                // call.
                val byteData = ByteBuffer.allocateDirect(27)
                byteData.put(data)

                val content = mRustBridge.handlePayload(address, result.rssi, byteData) ?: return
                // A payload that produced a response extends the timeout to 30000 ms.
                scheduleTimeoutTimer(30000)
                val json = handleContentMessage(content)

                // Receives the parsed JSON, or null if the content was unchanged or invalid,
                // together with the sender address.
                mContentHandler!!.handleDebug(json, address)
            }
        }
    }

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state != BluetoothAdapter.STATE_OFF) {
                    // Turning Bluetooth on only restarts scanning if permissions are held.
                    // Intermediate states such as turning on or turning off are ignored.
                    if (state == BluetoothAdapter.STATE_ON && hasPermission()) {
                        startBluetooth()
                    }
                } else {
                    // is disabled
                    stopBluetooth()
                    bluetoothDisabled()
                }
            }
        }
    }
}
