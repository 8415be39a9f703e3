/*
 * Stand-in for OpenCV's Android camera bridge (org.opencv.android.CameraBridgeViewBase and
 * JavaCameraView), whose camera and native code run only on a device. The view stands for the
 * camera device: it is inflated from the layout, keeps the listener, and starts once the app says
 * the camera permission is granted and enables it. Frames come from whoever drives the camera:
 * deliverFrame(rgba) hands one RGBA Mat (CV_8UC4) to the listener as a camera frame, its gray
 * version made with Imgproc.cvtColor, and returns the Mat the listener answers to show.
 */
package org.opencv.android

import android.content.Context
import android.util.AttributeSet
import android.view.View
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

abstract class CameraBridgeViewBase(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface CvCameraViewFrame {
        fun rgba(): Mat
        fun gray(): Mat
    }

    interface CvCameraViewListener2 {
        fun onCameraViewStarted(width: Int, height: Int)
        fun onCameraViewStopped()
        fun onCameraFrame(inputFrame: CvCameraViewFrame): Mat
    }

    private var listener: CvCameraViewListener2? = null
    private var permissionGranted = false
    private var started = false

    fun setCameraPermissionGranted() {
        permissionGranted = true
    }

    fun setCvCameraViewListener(listener: CvCameraViewListener2) {
        this.listener = listener
    }

    /** The stand-in has a single camera, whichever index is asked for. */
    fun setCameraIndex(cameraIndex: Int) {}

    fun enableView() {
        if (permissionGranted && !started) {
            started = true
            listener?.onCameraViewStarted(width, height)
        }
    }

    fun disableView() {
        if (started) {
            started = false
            listener?.onCameraViewStopped()
        }
    }

    /** One camera frame: null while the camera is not started or has no listener. */
    fun deliverFrame(rgba: Mat): Mat? {
        val target = listener
        if (!started || target == null) return null
        val gray = Mat()
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
        return target.onCameraFrame(object : CvCameraViewFrame {
            override fun rgba() = rgba
            override fun gray() = gray
        })
    }

    companion object {
        const val CAMERA_ID_BACK = 99
    }
}

class JavaCameraView(context: Context, attrs: AttributeSet?) : CameraBridgeViewBase(context, attrs)
