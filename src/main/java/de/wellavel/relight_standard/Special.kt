/*
 * Controls the flashlight and a repeating vibration for the activity. The torch uses camera2 torch
 * mode on API 23+ and the legacy Camera in torch mode before that. Vibration runs as a
 * self-rescheduling loop that stops after the enable flag is cleared.
 */
package de.wellavel.relight_standard

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

class Special(private val activity: Activity) {

    private var torchEnabled : Boolean = false
    private var vibrateEnabled : Boolean = false
    private var lastVibrate : Long = 0

    private var cam: android.hardware.Camera? = null

    fun handleTorch(enable: Boolean) {
        // Nothing happens unless the requested state differs from the recorded one.
        if(!enable && !torchEnabled || enable == torchEnabled)
            return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val camManager: android.hardware.camera2.CameraManager = activity.applicationContext.getSystemService(
                    Context.CAMERA_SERVICE
                ) as android.hardware.camera2.CameraManager
                val listCameraIds: Array<String> = camManager.getCameraIdList()
                for (id in listCameraIds) {
                    val cameraCharacteristics =
                        camManager.getCameraCharacteristics(id)
                    val flag =
                        cameraCharacteristics[android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE]
                    // On API 23+ every camera that reports a flash unit is switched, not just the
                    // first one.
                    if (flag == true)
                        camManager.setTorchMode(id, enable)
                }
            } else {
                if (cam == null)
                    cam = android.hardware.Camera.open()

                if (cam == null)
                    return

                if(enable) {
                    val p = cam!!.parameters
                    p.flashMode = android.hardware.Camera.Parameters.FLASH_MODE_TORCH
                    cam!!.parameters = p
                    // The legacy camera stays open while the torch is on; turning it off releases
                    // the camera, so the next enable opens it again.
                    cam!!.startPreview()
                } else {
                    val p = cam!!.parameters
                    p.flashMode = android.hardware.Camera.Parameters.FLASH_MODE_OFF
                    cam!!.parameters = p
                    release()
                }
            }
            // Recorded only after a switch that did not throw, so a failed one is tried again.
            torchEnabled = enable
        } catch (ignored: Exception) {

        }
    }

    fun release() {
        if(cam != null) {
            try {
                cam!!.stopPreview()
                cam!!.release()
                cam = null
            } catch (ignored: Exception) {

            }
        }
    }

    /**
     * Disabling only clears the flag; the pending loop iteration then does nothing, and the loop
     * ends.
     */
    fun handleVibrate(enable: Boolean) {
        vibrateEnabled = enable
        if(enable)
            vibrate()
    }

    fun vibrate() {
        // The 1000 ms gate prevents a second loop. For example, a call at t=0 vibrates and
        // schedules t=1002; a new handleVibrate(true) at t=300 fails the gate, so only one loop
        // runs.
        if(vibrateEnabled && lastVibrate + 1000 <= System.currentTimeMillis()) {
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A 500 ms pulse at amplitude 59 out of 255.
                vibrator.vibrate(VibrationEffect.createOneShot(500, 59))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(500)
            }
            lastVibrate = System.currentTimeMillis()
            Handler(Looper.getMainLooper()).postDelayed({
                vibrate()
            }, 1002)
        }
    }
}
