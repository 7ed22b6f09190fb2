/*
 * Prints rather than asserts what MainActivity shows at two moments: right after setup, and after
 * 1500 ms of virtual main-looper time. Both prints read the live views through print, so the
 * second one sees whatever the looper tasks changed in between.
 */
package de.wellavel.relight_standard

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start here (README): launches MainActivity in Robolectric on a device with Bluetooth LE
 * and an enabled adapter, and prints what the screen shows before and after the native start.
 * Not a test of the default run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // No marker file is written and no permissions are granted here, so this is the app's
        // first-launch path.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        print("Splash", activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        print("After the native start", activity)
    }

    private fun print(moment: String, activity: MainActivity) {
        // The cast assumes a ColorDrawable background; Color.red, green and blue take each channel
        // as 0 to 255.
        val color = (activity.findViewById<View>(R.id.sample_main_layout).background as ColorDrawable).color
        println("$moment: background ${Color.red(color)},${Color.green(color)},${Color.blue(color)}")
        for ((name, id) in listOf("image" to R.id.imageWrapper, "overlay" to R.id.overlayImageWrapper)) {
            val wrapper = activity.findViewById<FrameLayout>(id)
            // Every child of each wrapper is listed, and each is cast to ImageView, so any other
            // child type throws ClassCastException.
            for (i in 0 until wrapper.childCount) {
                val image = wrapper.getChildAt(i) as ImageView
                // Intrinsic sizes come from the drawable and so depend on the screen density in
                // use.
                println("  $name: ${image.drawable.intrinsicWidth}x${image.drawable.intrinsicHeight}, alpha ${image.imageAlpha}")
            }
        }
        // The debug texts are printed only while their container is visible.
        if (activity.findViewById<View>(R.id.debugContainer).visibility == View.VISIBLE) {
            for (id in listOf(R.id.frames, R.id.mac, R.id.rssi, R.id.proven, R.id.version))
                println("  debug: ${activity.findViewById<TextView>(id).text}")
        }
    }
}
