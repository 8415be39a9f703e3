/*
 * Stand-in for OpenCV's Android Utils (native on a device): matToBitmap copies the pixels of an
 * RGBA Mat (CV_8UC4) into a Bitmap of the same size.
 */
package org.opencv.android

import android.graphics.Bitmap
import android.graphics.Color
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        require(mat.type() == CvType.CV_8UC4) { "matToBitmap takes a CV_8UC4 Mat" }
        require(mat.cols() == bmp.width && mat.rows() == bmp.height) { "Mat and Bitmap sizes differ" }
        val bytes = ByteArray(mat.cols() * mat.rows() * 4)
        mat.get(0, 0, bytes)
        val pixels = IntArray(mat.cols() * mat.rows()) { i ->
            val p = 4 * i
            Color.argb(bytes[p + 3].toInt() and 0xff, bytes[p].toInt() and 0xff, bytes[p + 1].toInt() and 0xff, bytes[p + 2].toInt() and 0xff)
        }
        bmp.setPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    }
}
