/*
 * Turns each decoded JSON update into screen state. handleJson sends the "effect", "content" and
 * "overlay" sections on to torch and vibration control, to the main image, background colour and
 * debug panel, and to an overlay image. The filenames of the current main and overlay images are
 * kept so that an unchanged image is not reloaded. The buttons of the last image content are kept
 * for hit testing in obtainClickedButtonAction. Debug fields are only written after a "Debug"
 * content has turned debug mode on, and an overlay fades out five seconds after being shown until
 * a touch or button click brings it back.
 */
package de.wellavel.relight_standard

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.get

import de.wellavel.relight_standard.json.JsonData
import de.wellavel.relight_standard.json.JsonDataArray
import de.wellavel.relight_standard.utils.ContentLoader
import de.wellavel.relight_standard.utils.Logging

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class ContentHandler(private val activity: Activity) {
    private var mDebugMode = false
    /**
     * Start of the current frame-counting window; handleFrames resets it once more than a second
     * has passed.
     */
    private var mStart: Long = System.currentTimeMillis()
    private var mFrames = 0
    private val mSpecial: Special = Special(activity)
    /**
     * Filename of the shown main image; handleImage compares against it to skip reloading, and
     * handleContent resets it to null when non-image content clears the view.
     */
    private var mCurrentImage: String? = null
    private var mCurrentOverlayImage: String? = null
    /**
     * Button list taken from the last content of type "Image" and read by
     * obtainClickedButtonAction.
     */
    private var mButtons: JsonDataArray? = null

    // Timer for overlay image
    private var mHideOverlayTimer = Timer()

    fun handleDebug(json: JsonData?, mac: String) {
        // Debug mode is switched on only by showDebug, so nothing is written here until a content
        // of type "Debug" has been handled.
        if (!mDebugMode) return

        if (json != null) {
            json.obtainNumberWithPath("proven")?.let { handleProven(it.toInt()) }

            json.obtainNumberWithPath("rssi_avg")?.let { handleRssi(it.toFloat()) }
        }

        handleMac(mac)
    }

    fun handleJson(json: JsonData) {
        // Each section is looked up separately and a missing one arrives as null; only
        // handleOverlay acts on null, by removing a shown overlay.
        handleEffect(json.obtainDictionaryWithPath("effect"))
        handleContent(json.obtainDictionaryWithPath("content"))
        handleOverlay(json.obtainDictionaryWithPath("overlay"))
    }

    private fun handleEffect(effect: JsonData?) {
        if (effect == null) {
            return
        }
        // Missing flags default to false, so an effect section without "led" still passes false to
        // Special.
        val led = effect.obtainNonEmptyBooleanWithPath("led", false)
        val vibration = effect.obtainNonEmptyBooleanWithPath("vibration", false)

        mSpecial.handleTorch(led)
        mSpecial.handleVibrate(vibration)
    }

    private fun handleContent(content: JsonData?) {
        if (content == null) {
            return
        }
        val type = content.obtainNonEmptyStringWithPath("type")

        if (type == "Video") {
            handleVideo(content)
        }

        if (type == "Image") {
            handleImage(content)
            // handleAlpha runs after handleImage so it reaches a newly added ImageView; it also
            // runs when the filename is unchanged, so alpha can change without reloading the
            // image.
            handleAlpha(content)
            mButtons = content.obtainArrayWithPath("buttons")
        }
        else if (mCurrentImage != null) {
            clearViews()
            mCurrentImage = null
        }

        // Debug visibility follows every content update: any type other than "Debug" hides the
        // panel and turns debug mode off again.
        if (type == "Debug") {
            showDebug()
        } else {
            hideDebug()
        }
        // The background colour is applied for every content type, taken from the "red", "green"
        // and "blue" numbers.
        handleRGB(content)
    }

    private fun handleOverlay(overlay: JsonData?) {
        // The wrapper may be missing if another layout is shown; then nothing is done.
        val imageWrapper = activity.findViewById<FrameLayout>(R.id.overlayImageWrapper)
                ?: return

        // A missing overlay section removes the overlay only if one is shown, and clears the name
        // so the same file can be shown again later.
        if (overlay == null) {
            if (mCurrentOverlayImage != null) {
                imageWrapper.removeAllViews()
                mCurrentOverlayImage = null
            }
            return
        }

        // At the moment only images are supported as overlay
        val type = overlay.obtainNonEmptyStringWithPath("type")
        // Other types return here and leave any earlier overlay on screen.
        if (type != "Image") {
            return
        }

        val filename = overlay.obtainNonEmptyStringWithPath("filename")

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Handle image: $filename")
        }
        if (mCurrentOverlayImage == filename) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Image did not change. Skip.")
            }

            return
        }

        mCurrentOverlayImage = filename;

        val resolution = screenResolution
        val width = resolution[0]
        val height = resolution[1]

        var path: String
        when {
            // Both dimensions must fit a bucket for its folder to be used; for example, 1080x2340
            // fits the medium width but 2340 exceeds 1920, so "high/" is chosen.
            width <= 720 && height <= 1280 -> {
                path = "small/$filename"
            }
            width <= 1080 && height <= 1920 -> {
                path = "medium/$filename"
            }
            else -> {
                path = "high/$filename"
            }
        }

        imageWrapper.removeAllViews()

        // Only "Box" gets a centred, unscaled WRAP_CONTENT layout; any other aspect adds the
        // ImageView with the wrapper's default layout params.
        val aspect = overlay.obtainNonEmptyStringWithPath("aspect", "Box")

        // If loading returns null, the wrapper stays empty because its views were already removed.
        val image = ContentLoader.loadImage(activity, path) ?: return

        val imageView = ImageView(activity)
        imageView.setImageDrawable(image)

        if (aspect == "Box") {
            val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            imageView.layoutParams = layoutParams
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.adjustViewBounds = true
        }

        imageWrapper.addView(imageView)

        showOverlay()
    }

    fun showOverlay() {
        // There is nothing to show until handleOverlay has set an overlay filename.
        if (mCurrentOverlayImage == null) {
            return;
        }

        val imageWrapper = activity.findViewById<FrameLayout>(R.id.overlayImageWrapper) ?: return
        // Makes the wrapper fully opaque again and removes the reopen listener set by an earlier
        // fade.
        imageWrapper.alpha = 1.0f
        imageWrapper.setOnTouchListener(null)

        // hide overlay image after a certain time
        mHideOverlayTimer.cancel()
        // A cancelled java.util.Timer cannot schedule again, so each call cancels any pending fade
        // and starts a fresh timer; repeated calls therefore restart the five-second countdown.
        mHideOverlayTimer = Timer()
        mHideOverlayTimer.schedule(object : TimerTask() {
            override fun run() {
                // Views may only be changed on the UI thread, not on the timer's thread.
                activity.runOnUiThread {
                    // Fades to transparent over 300 ms; the view stays in the layout, so it still
                    // receives touches.
                    imageWrapper.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .setListener(null)

                    // If overlay image is "closed". Enable a event handler to "open" it
                    imageWrapper.setOnTouchListener { v, event ->
                        val action = event?.action

                        // Only ACTION_DOWN reopens the overlay, while returning true consumes every
                        // touch on the faded wrapper.
                        if (action != null && action == MotionEvent.ACTION_DOWN) {
                            showOverlay()
                        }

                        // Always return true
                        true
                    }
                }
            }
        }, 5000)
    }

    fun obtainClickedButtonAction(clickX: Float, clickY: Float): String? {
        // Without buttons from an image content there is nothing to hit, and the overlay is not
        // reshown.
        if (this.mButtons == null) {
            return null
        }

        // Show the overlay image again, if one exists
        showOverlay()

        for (jsonButton in mButtons!!) {
            // Each entry is cast to JSONObject; a button lacking any of width, height, x or y is
            // skipped.
            val button = JsonData(jsonButton as JSONObject)

            val width = button.obtainNumberWithPath("width") ?: continue
            val height = button.obtainNumberWithPath("height") ?: continue
            val buttonX = button.obtainNumberWithPath("x") ?: continue
            val buttonY = button.obtainNumberWithPath("y") ?: continue

            // Button bounds are given in percent
            val percentScale = 100f

            // Click coordinates are scaled by 100 and compared with percent bounds using strict
            // inequalities, so edges do not count; for example, clickX 0.25 becomes 25, which lies
            // inside a button with x 20 and width 10 (20 < 25 < 30). The first match in list order
            // wins.
            if (clickX * percentScale > buttonX.toFloat() && clickX * percentScale < buttonX.toFloat() + width.toFloat() && clickY * percentScale > buttonY.toFloat() && clickY * percentScale < buttonY.toFloat() + height.toFloat()) {
                return button.obtainStringWithPath("action")
            }
        }

        return null
    }

    fun release() {
        mHideOverlayTimer.cancel()
        mSpecial.release()
    }

    private fun handleImage(content: JsonData) {
        val filename = content.obtainNonEmptyStringWithPath("filename")

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Handle image: $filename")
        }
        // When the same filename is already shown, clearing and reloading are skipped.
        if (mCurrentImage == filename) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Image did not change. Skip.")
            }

            return
        }

        mCurrentImage = filename;

        val resolution = screenResolution
        val width = resolution[0]
        val height = resolution[1]

        val path: String

        when {
            width <= 720 && height <= 1280 -> {
                path = "small/$filename"
            }
            width <= 1080 && height <= 1920 -> {
                path = "medium/$filename"
            }
            else -> {
                path = "high/$filename"
            }
        }

        // Old views are removed before the new image is loaded, so a failed load leaves the
        // wrapper empty.
        clearViews()

        // The wrapper may be missing if another layout is shown; then nothing is done.
        val imageWrapper = activity.findViewById<FrameLayout>(R.id.imageWrapper)
                ?: return

        val aspect = content.obtainNonEmptyStringWithPath("aspect", "Box")

        val image = ContentLoader.loadImage(activity, path) ?: return

        val imageView = ImageView(activity)
        imageView.setImageDrawable(image)

        if (aspect == "Box") {
            val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            imageView.layoutParams = layoutParams
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.adjustViewBounds = true
        }

        imageWrapper.addView(imageView)
    }

    private fun clearViews() {
        // The wrapper may be missing if another layout is shown; then nothing is done.
        val imageWrapper = activity.findViewById<FrameLayout>(R.id.imageWrapper) ?: return

        imageWrapper.removeAllViews()
    }


    private fun handleVideo(content: JsonData) {
        val filename = content.obtainNonEmptyStringWithPath("fileName")
        val orientation = content.obtainNonEmptyStringWithPath("orientation")
        val position = content.obtainNonEmptyNumberWithPath("position", -1)
    }

    private fun handleAlpha(content: JsonData) {
        // A missing alpha defaults to 0; imageAlpha takes values from 0 to 255, where 0 is fully
        // transparent.
        val alpha = content.obtainNonEmptyNumberWithPath("alpha", 0)

        // The wrapper may be missing if another layout is shown; then nothing is done.
        val imageWrapper = activity.findViewById<FrameLayout>(R.id.imageWrapper) ?: return

        val imageWrapperChildCount = imageWrapper.childCount

        for (i in 0 until imageWrapperChildCount) {
            val imageView = imageWrapper[i]

            // Do not try to set alpha for the ViewGroup
            if (imageView !is ImageView) {
                continue
            }

            imageView.imageAlpha = alpha.toInt()
        }
    }

    private fun handleRGB(content: JsonData) {
        val red = content.obtainNonEmptyNumberWithPath("red").toInt()
        val green = content.obtainNonEmptyNumberWithPath("green").toInt()
        val blue = content.obtainNonEmptyNumberWithPath("blue").toInt()
        val mainLayout = activity.findViewById<View>(R.id.sample_main_layout)
        mainLayout.setBackgroundColor(Color.rgb(red, green, blue))
    }

    fun handleFrames() {
        // Counts calls, and once more than 1000 ms have passed since mStart, shows the count as
        // fps and restarts the window; for example, 58 calls in 1012 ms show "fps: 58".
        mFrames++
        val now = System.currentTimeMillis()
        if (now - mStart > 1000) {
            activity.findViewById<TextView>(R.id.frames).text = "fps: $mFrames"
            mStart = now
            mFrames = 0
        }
    }

    private fun handleMac(mac: String) {
        activity.findViewById<TextView>(R.id.mac).text = "mac: $mac"
    }

    private fun handleRssi(rssi: Float) {
        activity.findViewById<TextView>(R.id.rssi).text = "rssi: $rssi"
    }

    private fun handleProven(proven: Int) {
        activity.findViewById<TextView>(R.id.proven).text = "Proven: $proven"
    }

    private fun hideDebug() {
        mDebugMode = false
        activity.findViewById<LinearLayout>(R.id.debugContainer).visibility = View.GONE
    }

    private fun showDebug() {
        mDebugMode = true
        activity.findViewById<LinearLayout>(R.id.debugContainer).visibility = View.VISIBLE
        activity.findViewById<TextView>(R.id.version).text = "Version: 1.0.6"
    }

    private val screenResolution: Array<Int>
        get() {
            // Tries the system display metrics first; if width and height are both 0, it falls
            // back to the activity's default display metrics, then to Display.getSize, and returns
            // the result as [width, height].
            var width = Resources.getSystem().displayMetrics.widthPixels
            var height = Resources.getSystem().displayMetrics.heightPixels
            if (width == 0 && height == 0) {
                val dm = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(dm)
                width = dm.widthPixels
                height = dm.heightPixels
            }
            if (width == 0 && height == 0) {
                val display = activity.windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                width = size.x
                height = size.y
            }
            return arrayOf(width, height)
        }
}
