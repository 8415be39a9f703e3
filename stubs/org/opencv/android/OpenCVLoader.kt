/*
 * Stand-in for OpenCV's Android loader classes (OpenCVLoader, LoaderCallbackInterface,
 * BaseLoaderCallback). initDebug loads the OpenCV native library "opencv_java4" from
 * java.library.path and says whether it did; there is no OpenCV Manager app here, so initAsync
 * reports INIT_FAILED to its callback. BaseLoaderCallback logs a failed start and closes the activity.
 */
package org.opencv.android

import android.app.Activity
import android.content.Context
import android.util.Log

interface LoaderCallbackInterface {
    fun onManagerConnected(status: Int)

    companion object {
        const val SUCCESS = 0
        const val INIT_FAILED = 0xff
    }
}

open class BaseLoaderCallback(private val appContext: Context) : LoaderCallbackInterface {
    override fun onManagerConnected(status: Int) {
        if (status != LoaderCallbackInterface.SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV did not start (status $status)")
            (appContext as? Activity)?.finish()
        }
    }
}

object OpenCVLoader {
    const val OPENCV_VERSION_3_1_0 = "3.1.0"

    @JvmStatic
    fun initDebug(): Boolean = try {
        System.loadLibrary("opencv_java4")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }

    @JvmStatic
    fun initAsync(version: String, appContext: Context, callback: LoaderCallbackInterface): Boolean {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED)
        return false
    }
}
