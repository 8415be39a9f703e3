// The views of activity_photo_solver that PhotoSolverActivity uses, found by id: written by hand in
// place of the kotlin-android-extensions compiler plugin, which cannot run in this build.
package kotlinx.android.synthetic.main.activity_photo_solver

import android.app.Activity
import android.widget.Button
import com.syralia.cubecompanion.R
import org.opencv.android.JavaCameraView

val Activity.cameraView: JavaCameraView
    get() = findViewById(R.id.cameraView)

val Activity.captureBtn: Button
    get() = findViewById(R.id.captureBtn)
