package com.syralia.cubecompanion

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import com.example.cubeassistant.PhotoSolverActivity as OlderPhotoSolverActivity
import cs.min2phase.Tools
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.JavaCameraView
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoSolverActivityTest {
    private val solved = Tools.fromScramble("")
    private val colours = mapOf(
        'U' to doubleArrayOf(235.0, 235.0, 235.0), 'R' to doubleArrayOf(200.0, 20.0, 30.0),
        'F' to doubleArrayOf(20.0, 170.0, 60.0), 'D' to doubleArrayOf(240.0, 220.0, 30.0),
        'L' to doubleArrayOf(250.0, 120.0, 20.0), 'B' to doubleArrayOf(30.0, 80.0, 220.0),
    )
    private lateinit var activity: PhotoSolverActivity

    @Before
    fun open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(PhotoSolverActivity::class.java).setup().get()
    }

    /**
     * The six captures of a cube given as a URFDLB facelet string, in the order getScramble reads
     * them (front, right, back, left, top, bottom), each as its nine stickers in reading order.
     */
    private fun captures(facelets: String): List<String> {
        fun block(b: Int) = facelets.substring(9 * b, 9 * b + 9)
        fun reindexed(b: Int, stickers: IntArray) = String(CharArray(9).also { face -> stickers.forEachIndexed { j, k -> face[k] = facelets[9 * b + j] } })
        return listOf(block(2), block(1), block(5), block(4),
            reindexed(0, intArrayOf(6, 3, 0, 7, 4, 1, 8, 5, 2)), reindexed(3, intArrayOf(2, 5, 8, 1, 4, 7, 0, 3, 6)))
    }

    /**
     * A camera frame of one face: nine 100 px stickers with dark gaps on a dark face. The activity
     * reads a frame column by column from the left, each column from the bottom up. Each sticker is
     * a shade apart from the others, as a camera sees them.
     */
    private fun frame(stickers: String, face: Int): Mat {
        val frame = Mat(480, 640, CvType.CV_8UC4, Scalar(15.0, 15.0, 15.0, 255.0))
        stickers.forEachIndexed { k, facelet ->
            val x = 150.0 + 120 * (k / 3)
            val y = 70.0 + 120 * (2 - k % 3)
            val i = face * 9 + k
            val c = colours.getValue(facelet)
            Imgproc.rectangle(frame, Point(x, y), Point(x + 99, y + 99), Scalar(c[0] + i % 4, c[1] + i / 4 % 4, c[2] + i / 16 % 4, 255.0), -1)
        }
        return frame
    }

    /** Holds the capture button while the camera sees the frame. */
    private fun captureWhileShowing(frame: Mat, screen: Activity = activity) {
        val button = screen.findViewById<Button>(R.id.captureBtn)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        screen.findViewById<JavaCameraView>(R.id.cameraView).deliverFrame(frame)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    /** Scans a cube with this app's screen, or the older copy's, which prompts alike. */
    private fun scanAndAnswer(facelets: String, screen: Activity = activity): android.content.Intent {
        captures(facelets).forEachIndexed { face, stickers ->
            captureWhileShowing(frame(stickers, face), screen)
            if (face < 5) assertEquals(activity.nextText(face + 1), screen.findViewById<TextView>(R.id.instructionTxt).text.toString())
        }
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(screen.javaClass.`package`!!.name + ".PhotoSolverSolution", started.component!!.className)
        return started
    }

    @Test
    fun sixFacesOfAScrambledCubeGiveItsSolution() {
        val scramble = "R U F' L2 D B' R2 U' F2 L"
        val answer = scanAndAnswer(Tools.fromScramble(scramble))
        assertEquals(solved, Tools.fromScramble(scramble + " " + answer.getStringExtra("solution")))
        // the front face as the user holds it: its first sticker (white here) at the top left
        val front = answer.getParcelableExtra<Bitmap>("frontView")!!
        assertEquals('U', captures(Tools.fromScramble(scramble))[0][0])
        val topLeft = front.getPixel(front.width / 6, front.height / 6)
        assertTrue(Color.red(topLeft) > 200 && Color.green(topLeft) > 200 && Color.blue(topLeft) > 200)
    }

    @Test
    fun solvedCubeGivesTheSolvedAnswer() {
        assertEquals("R L U2 R L' B2 U2 R2 F2 L2 D2 L2 F2", scanAndAnswer(solved).getStringExtra("solution"))
    }

    @Test
    fun impossibleCubeIsNotSolvable() {
        // corner U9-R1-F3 twisted in place
        val twisted = StringBuilder(solved).apply { this[8] = 'F'; this[9] = 'U'; this[20] = 'R' }.toString()
        for (screen in listOf(activity, Robolectric.buildActivity(OlderPhotoSolverActivity::class.java).setup().get())) {
            assertEquals("The detected cube is not solvable. Please rescan.", scanAndAnswer(twisted, screen).getStringExtra("solution"))
            // the rescan that it asks for
            assertEquals("R L U2 R L' B2 U2 R2 F2 L2 D2 L2 F2", scanAndAnswer(solved, screen).getStringExtra("solution"))
        }
    }

    @Test
    fun cameraOpensOnceAllowedAndItsFramesPromptTheNextFace() {
        val app = RuntimeEnvironment.getApplication()
        val face = frame(captures(solved)[0], 0)
        for (type in listOf(PhotoSolverActivity::class.java, OlderPhotoSolverActivity::class.java)) {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
            // a user who allows the camera after a while, unless the screen has come up before
            val shown = CountDownLatch(1)
            Thread { if (!shown.await(10, TimeUnit.SECONDS)) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) }.start()
            val screen: Activity = Robolectric.buildActivity(type).setup().get()
            shown.countDown()
            val camera = screen.findViewById<JavaCameraView>(R.id.cameraView)
            assertNull(camera.deliverFrame(face))

            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
            // the capture button held while the camera's own thread hands over the frame
            val prompt = screen.findViewById<TextView>(R.id.instructionTxt)
            var promptChangedOn: Thread? = null
            prompt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { promptChangedOn = Thread.currentThread() }
            })
            val button = screen.findViewById<Button>(R.id.captureBtn)
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            Thread { camera.deliverFrame(face) }.apply { start(); join() }
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(activity.nextText(1), prompt.text.toString())
            assertSame(Looper.getMainLooper().thread, promptChangedOn)
        }
    }

    @Test
    fun noFaceInViewIsToldAndNothingCaptured() {
        val prompt = activity.findViewById<TextView>(R.id.instructionTxt).text.toString()
        captureWhileShowing(frame("UUU", 0))
        assertEquals("No valid cube detected", ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.rawFaces.size)
        assertEquals(prompt, activity.findViewById<TextView>(R.id.instructionTxt).text.toString())
    }
}
