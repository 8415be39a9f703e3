/*
 * Finds a 3x3 cube face in each camera frame, records its nine sticker colours while the capture
 * button is held, and after six faces solves the cube with the Kociemba two-phase library.
 * onCameraFrame runs on the camera thread: it blurs and edge-detects the frame, keeps square-ish
 * block-sized contours, drops overlapping boxes, then scores every 9-box subset and keeps the one
 * that best fills its joint bounding box. The touch listener sets btnPressed and the frame handler
 * clears it; an accepted frame while it is set orders the nine boxes, averages each box's colour
 * into rawFaces and shows the next prompt. At six faces kgroupFacelets clusters the 54 colours
 * around the six centre stickers, getScramble reorders them for the solver, and the solution (or
 * an error text) goes to PhotoSolverSolution with a reduced image of the first face.
 */
package com.example.cubeassistant

import android.Manifest
import android.graphics.Bitmap
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import java.util.Arrays
import java.util.HashSet
import java.util.function.Consumer

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.android.synthetic.main.activity_photo_solver.*

import org.kociemba.twophase.Search
import org.kociemba.twophase.Tools
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.RotatedRect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Registered as the camera view's frame listener; whatever onCameraFrame returns is the image the
 * view displays.
 */
class PhotoSolverActivity : AppCompatActivity(), CameraBridgeViewBase.CvCameraViewListener2 {
    /**
     * True only while the capture button is held down; onCameraFrame reads and clears it on the
     * camera thread, so one press yields at most one captured face or one error toast.
     */
    private var btnPressed = false
    private lateinit var mInterstitialAd: InterstitialAd

    companion object {
        init {
            // Runs when the class is first used, before any Mat field below is constructed.
            System.loadLibrary("opencv_java4")
        }
    }

    /**
     * One entry per captured face in capture order (front, right, back, left, top, bottom, as the
     * prompts in nextText ask), each holding nine mean colours; cleared once the sixth face is
     * processed.
     */
    var rawFaces = ArrayList<ArrayList<Scalar>>()
    private var rgbaFrame = Mat()
    private var grayFrame = Mat()
    private var edgesFrame = Mat()
    /**
     * Colour used by drawBoxes; onCameraFrame resets it per frame to show how far detection got:
     * red for a bad box count, orange once the count passes, green for an accepted face that is
     * not being captured.
     */
    private var boxColor = Scalar(255.0, 255.0, 255.0)
    /**
     * Holds a copy of the frame of the first captured face; assigned when rawFaces reaches one
     * entry and read only when it reaches six.
     */
    lateinit var rotatedFront: Mat
    /**
     * Joint bounding box of the nine blocks on that first face, used later to crop the front-view
     * image.
     */
    private var frontReminderRect =  RotatedRect()

    private val mLoaderCallback = object: BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                // On success nothing further is done here; any other status goes to the base class
                // handling.
                LoaderCallbackInterface.SUCCESS -> {}
                else -> {super.onManagerConnected(status)}
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        //launch permission access dialog
        requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_solver)
        // Until the user answers the request, onRequestPermissionsResult opens the camera instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) cameraView.setCameraPermissionGranted()
        // Frames from the back camera are now delivered to onCameraFrame.
        cameraView.setCvCameraViewListener(this)
        cameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK)
        cameraView.enableView()
        //when button is pressed, boolean is turned to true
        captureBtn.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    // Holding the button keeps btnPressed true across frames, so capture happens
                    // on the first frame handled while it is held.
                    MotionEvent.ACTION_DOWN -> {
                        btnPressed = true
                    }
                    MotionEvent.ACTION_UP -> {
                        btnPressed = false
                        // The listener returns true and so consumes the touch, which is why the
                        // click is raised by hand on release.
                        captureBtn.performClick()
                    }
                }
                return true
            }
        })
        //load ad
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    //when user presses the top-left arrow button, returns to previous screen
    fun goBack(v: View){
        this.finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single CAMERA permission requested.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraView.setCameraPermissionGranted()
            cameraView.enableView()
        }
    }

    override fun onPause() {
        super.onPause()
        cameraView?.disableView()
    }
    override fun onResume() {
        super.onResume()
        // initDebug tries the library packaged with the app; if that fails, initAsync asks the
        // separate OpenCV manager and reports back through mLoaderCallback.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0, this, mLoaderCallback)
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
        cameraView.enableView()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraView?.disableView()
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
    }

    override fun onCameraViewStopped() {
    }

    //runs for every frame in the camera
    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame): Mat {
        // Reset to red at the start of every frame; later steps change it as checks pass.
        boxColor = Scalar(255.0, 0.0, 0.0)
        rgbaFrame = inputFrame.rgba()
        grayFrame = inputFrame.gray()
        //pyramid algorithm reduces high-frequency noise
        val pyr = Mat()
        // Halving and then restoring the size blurs the grey image, e.g. 1280x720 goes to 640x360
        // and back to 1280x720.
        Imgproc.pyrDown(grayFrame, pyr, Size((grayFrame.cols() / 2).toDouble(), (grayFrame.rows() / 2).toDouble()))
        Imgproc.pyrUp(pyr, grayFrame, grayFrame.size())

        //detect edges, then making components more consistent before finding contours
        edgesFrame = grayFrame.clone()
        // detectEdges runs Canny in place on its argument, so cloning first keeps grayFrame
        // intact.
        edgesFrame = detectEdges(edgesFrame)
        // Dilation thickens the edge lines so small gaps close before contours are traced.
        Imgproc.dilate(edgesFrame, edgesFrame, Mat(), Point(-1.0, 1.0), 1)
        val contours = ArrayList<MatOfPoint>()
        // RETR_EXTERNAL keeps only outermost outlines and CHAIN_APPROX_SIMPLE stores just their
        // corner points.
        val hierarchy = Mat()

        //find contours
        Imgproc.findContours(edgesFrame, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        edgesFrame.release()
        grayFrame.release()

        //creating list of candidate contours, to test if too large/small
        var rect: RotatedRect;
        var candidateContours: ArrayList<MatOfPoint> = ArrayList()
        for (contour in contours) {
            val contour2f = MatOfPoint2f()
            var width: Double
            var height: Double
            var area: Double
            // minAreaRect needs float points, hence the conversion to MatOfPoint2f.
            contour.convertTo(contour2f, CvType.CV_32FC2)

            //retrieve width, height, and area by converting contour to RotatedRect
            rect = Imgproc.minAreaRect(contour2f)
            contour2f.release()
            width = rect.size.width
            height = rect.size.height
            // Example: 100 by 130 has ratio 1.3 and area 13000, so it stays; 100 by 150 (ratio
            // 1.5) is skipped, as is 70 by 70 (4900, below 6400, which is 80 by 80); the upper
            // limit 90000 is 300 by 300.
            area = width * height
            //checking if aspect ratio is within 1.4 of 1:1
            if (height/width > 1.4 || width/height > 1.4){
                continue
            }
            //checking if area of contour is within range for a block
            if (area < 6400 || area > 90000){
                continue
            }
            candidateContours.add(contour)
        }

        //checking if number of contours is within tested range
        if (!(8 < candidateContours.size && candidateContours.size < 13)) {
            // Reached when the candidate count is outside 9 to 12 inclusive; a press during such a
            // frame is spent on the toast, so the user must press again.
            if (btnPressed){
                this.runOnUiThread(Runnable {
                    Toast.makeText(this@PhotoSolverActivity, "No valid cube detected", Toast.LENGTH_LONG).show()
                })
                btnPressed = false
            }
            // The candidate boxes are drawn in the current red so the user sees what was found.
            var contourRects: ArrayList<RotatedRect> = ArrayList()
            for (contour in candidateContours) {
                val contour2f = MatOfPoint2f()
                var rect: RotatedRect
                contour.convertTo(contour2f, CvType.CV_32FC2)
                rect = Imgproc.minAreaRect(contour2f)
                contourRects.add(rect)
            }
            drawBoxes(rgbaFrame, contourRects)
            grayFrame.release()
            pyr.release()
            hierarchy.release()
            return rgbaFrame
        }

        //updating color of bounding box
        boxColor = Scalar(255.0, 165.0, 0.0)
        //putting into "rotatedRects" the minAreaRect of each contour
        var rotatedRects: ArrayList<RotatedRect> = ArrayList()
        // Each remaining candidate becomes its minimum-area rotated box for the overlap and subset
        // tests below.
        for (contour in candidateContours) {
            val contour2f = MatOfPoint2f()
            contour.convertTo(contour2f, CvType.CV_32FC2)
            rotatedRects.add(Imgproc.minAreaRect(contour2f))
            contour2f.release()
        }

        //reducing number of possible contours by taking out overlapping boxes
        val remove = ArrayList<Int>()
        // For each overlapping pair (partial or full intersection) the larger box is marked for
        // removal and the smaller kept; equal areas mark j. Marked indices are skipped on either
        // side. A box around a whole face that overlaps its sticker boxes is the larger one and is
        // dropped.
        loop@for (i in 0 until rotatedRects.size - 1){
            if (remove.contains(i)){
                continue@loop
            }
            inner@for (j in (i + 1) until rotatedRects.size){
                if (remove.contains(j)){
                    continue@inner
                }
                val intersect = Mat()
                // Only the returned code is used; the intersection points written into intersect
                // are discarded.
                val intersectCode: Int = Imgproc.rotatedRectangleIntersection(rotatedRects.get(i), rotatedRects.get(j), intersect)
                intersect.release()
                if (intersectCode == Imgproc.INTERSECT_PARTIAL || intersectCode == Imgproc.INTERSECT_FULL){
                    if (rotatedRects.get(i).size.area() > rotatedRects.get(j).size.area()){
                        remove.add(i)
                    } else {
                        remove.add(j)
                    }
                }
            }
        }
        // Survivors keep their original order.
        val finalRotatedRects = ArrayList<RotatedRect>()
        for (j in 0 until rotatedRects.size){
            if (!remove.contains(j)){
                finalRotatedRects.add(rotatedRects[j])
            }
        }

        //getting all possible 9-block combinations
        val allCombs: List<ArrayList<RotatedRect>> = getAllCombs(finalRotatedRects)

        // threshold starts at 10.0, so a subset is kept only if its joint box is under ten times
        // the blocks' summed area. With fewer than nine survivors getAllCombs returns nothing,
        // finalR stays empty and finalRect keeps its zero size.
        var threshold = 10.0
        var finalRect =  RotatedRect()
        var finalR = ArrayList<RotatedRect>()
        //for every possible combination of 9 boxes, run in threads to save time
        allCombs.parallelStream().forEach(object:Consumer<ArrayList<RotatedRect>> {
            override fun accept(r: ArrayList<RotatedRect>) {
                //check how much space is occupied by these 9 blocks vs. their common bounding box
                var totalArea = 0.0
                var points = ArrayList<Point>()
                for (rect in r){
                    totalArea += (rect.size.height * rect.size.width)
                    val vertices = Array(4){Point()}
                    rect.points(vertices)
                    points.addAll(vertices.toList())
                }
                val points2f = MatOfPoint2f()
                points2f.fromList(points)
                var rect = Imgproc.minAreaRect(points2f)
                val commonArea = rect.size.height * rect.size.width
                // Example: nine 100 by 100 blocks total 90000; a tight joint box of 330 by 330
                // (108900) scores 1.21, while a subset spread across the frame scores far higher.
                val value = commonArea / totalArea
                //if better, update threshold (lowest error) and final variables, under a lock since
                //the combinations run in parallel
                synchronized(this@PhotoSolverActivity) {
                    // Strict comparison keeps the first subset to reach the lock on equal scores;
                    // which one that is depends on thread timing.
                    if (value < threshold){
                        threshold = value
                        finalR = r
                        finalRect = rect
                    }
                }
                points2f.release()
            }
        })

        //i.e., if area is more than 30% greater than that of the 9 blocks and the bounding box is not roughly square
        if (!(threshold < 1.3) && (!((finalRect.size.width / finalRect.size.height) < 1.15)
                || !((finalRect.size.width / finalRect.size.height) > 0.87)) ) {
            // Rejected only when the score is 1.3 or more and width over height lies outside 0.87
            // to 1.15; a tight fill or a square joint box is enough to accept. Example: score 1.5
            // with ratio 1.0 passes, 1.5 with 1.3 fails. A zero-size finalRect gives 0/0, a NaN
            // that fails both comparisons, so it is rejected.
            if (btnPressed){
                //tell the user that no valid cube was found
                this.runOnUiThread(Runnable {
                    Toast.makeText(this@PhotoSolverActivity, "No valid cube detected", Toast.LENGTH_LONG).show()
                })
                btnPressed = false
            }
            //drawing the remaining boxes
            drawBoxes(rgbaFrame, finalRotatedRects)
        }

        else {
            // Capture path: clearing the flag first means later frames of the same press only draw
            // boxes.
            if (btnPressed){
                btnPressed = false
                //getting reference coordinates for the 9 centers to fit them in
                var centers = ArrayList<Point>()
                for (r in finalR){
                    centers.add(r.center)
                }
                //getting desired points of the centroids to be reordered
                var desired = ArrayList<Point>()
                // Targets form a 3 by 3 grid 450 pixels apart around the joint box centre: the
                // three points at x+450 with y rising, then the centre column, then x-450, so
                // target index 4 is the centre itself.
                val arbitrary = 450.0
                desired.add(Point(finalRect.center.x + arbitrary, finalRect.center.y - arbitrary))
                desired.add(Point(finalRect.center.x + arbitrary, finalRect.center.y))
                desired.add(Point(finalRect.center.x + arbitrary, finalRect.center.y + arbitrary))
                desired.add(Point(finalRect.center.x, finalRect.center.y - arbitrary))
                desired.add(Point(finalRect.center.x, finalRect.center.y))
                desired.add(Point(finalRect.center.x, finalRect.center.y + arbitrary))
                desired.add(Point(finalRect.center.x - arbitrary, finalRect.center.y - arbitrary))
                desired.add(Point(finalRect.center.x - arbitrary, finalRect.center.y))
                desired.add(Point(finalRect.center.x - arbitrary, finalRect.center.y + arbitrary))
                //getting all possible orderings of the 9 centroids
                val perms = getPermutations(centers.toTypedArray())
                var maxDist = 0.0
                var reordered: ArrayList<Point>  = ArrayList()
                val perm = perms!!.toTypedArray()
                //find the combination that maximizes distance from desired (i.e., a cube)
                for (i in perm){
                    // Each ordering's score is the starting value plus the squared distance from
                    // its j-th centre to the j-th target, summed over all nine; the ordering with
                    // the largest score is kept, earlier ones winning ties in the set's iteration
                    // order.
                    var newDist = 99999999.0
                    for ( j in 0 until 9){
                        newDist += (Math.hypot(i.get(j).x-desired.get(j).x, i.get(j).y-desired.get(j).y)).pow(2.0)
                    }
                    if (newDist > maxDist){
                        maxDist = newDist
                        reordered = ArrayList(i.toList())
                    }
                }
                var newFinalRotatedRects: ArrayList<RotatedRect> = ArrayList()
                for (i in reordered){
                    // Maps each reordered centre back to its box by looking it up in centers,
                    // whose order matches finalR.
                    newFinalRotatedRects.add(finalR.get(centers.indexOf(i)))
                }
                //find mean color of each block and add to rawFaces
                var faceData: ArrayList<Scalar> = ArrayList()
                for (r in newFinalRotatedRects) {
                    var matRotated = Mat()
                    val rect = r
                    var angle = rect.angle.toFloat()
                    var size: Size?
                    size = rect.size
                    // minAreaRect (OpenCV 4: 0 to 90) may report the box turned by a quarter. Taking
                    // 90 off and swapping width and height keeps the crop upright with matching sides.
                    if(rect.angle > 45){
                        angle -= 90
                        size = Size(rect.size.height, rect.size.width)
                    }
                    // Rotating the whole frame about the block's own centre makes the block
                    // axis-aligned while leaving that centre in place, so the crop below can use
                    // the same centre.
                    var M = Imgproc.getRotationMatrix2D(rect.center, angle.toDouble(), 1.0)
                    Imgproc.warpAffine(rgbaFrame, matRotated, M, rgbaFrame.size(), Imgproc.INTER_CUBIC)
                    //splitting image into a list of one matrix per channel
                    val splitList = ArrayList<Mat>()
                    val mat0 = Mat()
                    val mat1 = Mat()
                    val mat2 = Mat()
                    val mat3 = Mat()
                    // The RGBA frame splits into four channels; each is cropped to the block size
                    // separately and merged back into one 4-channel crop.
                    Core.split(matRotated, splitList)
                    Imgproc.getRectSubPix(splitList[0], size, rect.center, mat0)
                    Imgproc.getRectSubPix(splitList[1], size, rect.center, mat1)
                    Imgproc.getRectSubPix(splitList[2], size, rect.center, mat2)
                    Imgproc.getRectSubPix(splitList[3], size, rect.center, mat3)
                    var mergeList = ArrayList<Mat>()
                    mergeList.add(mat0)
                    mergeList.add(mat1)
                    mergeList.add(mat2)
                    mergeList.add(mat3)
                    var cropped = Mat()
                    Core.merge(mergeList, cropped)

                    // Core.mean gives the per-channel average of the crop; kgroupFacelets later
                    // uses only its first three values.
                    faceData.add(Core.mean(cropped))

                    matRotated.release()
                    for (channel in splitList) channel.release()
                    M.release()
                    cropped.release()
                    mat0.release()
                    mat1.release()
                    mat2.release()
                    mat3.release()
                }
                rawFaces.add(faceData)
                // The first face's frame is cloned because rgbaFrame is replaced by the next
                // camera frame.
                if (rawFaces.size == 1) {
                    frontReminderRect = finalRect.clone();
                    rotatedFront = rgbaFrame.clone();
                }

                //once we have all 6 faces
                if (rawFaces.size == 6) {
                    // Flattening puts block b of face f at index 9*f + b, e.g. face 2 block 4
                    // lands at 22.
                    var cubeData = ArrayList<Scalar>()
                    for (each in rawFaces){
                        for (j in each){
                            cubeData.add(j)
                        }
                    }
                    // kgroupFacelets returns 54 digits naming each sticker's colour group;
                    // getScramble turns them into face letters in the solver's order.
                    var scramble = getScramble(kgroupFacelets(cubeData))
                    //if it is verified, solve the cube and send to PhotoSolverSolution
                    if (Tools.verify(scramble) == 0){
                        // Called on the camera thread, so frame processing waits until the search
                        // returns.
                        var solution = Search.solution(scramble, 30, 60, false)
                        //show the ad if it has loaded
                        this.runOnUiThread(Runnable {
                            if (mInterstitialAd.isLoaded) {
                                mInterstitialAd.show()
                            } else {
                                Log.d("AdDebug", "The interstitial wasn't loaded yet.")
                            }
                        })

                        // Same quarter-turn adjustment as the per-block crop, applied to the first
                        // face's joint box.
                        var angle2 = frontReminderRect.angle.toFloat()
                        var size2: Size
                        size2 = frontReminderRect.size
                        //matrixes with 'm' are for creating a Bitmap out of the front view (which feeds into PhotoSolverSolution)
                        if(frontReminderRect.angle > 45){
                            angle2 -= 90
                            size2 = Size(frontReminderRect.size.height, frontReminderRect.size.width)
                        }
                        var M = Imgproc.getRotationMatrix2D(frontReminderRect.center, angle2.toDouble(), 1.0)
                        // Rotates the saved first frame in place about the joint box centre so the
                        // face is axis-aligned.
                        Imgproc.warpAffine(rotatedFront, rotatedFront, M, rotatedFront.size(), Imgproc.INTER_CUBIC)
                        val splitList = ArrayList<Mat>()
                        val mat1 = Mat()
                        val mat2 = Mat()
                        val mat3 = Mat()
                        val mat4 = Mat()
                        Core.split(rotatedFront, splitList)
                        // The crop is 1.1 times the joint box to leave a margin around the face,
                        // e.g. 500 by 500 becomes 550 by 550.
                        Imgproc.getRectSubPix(splitList[0], Size(size2.width * 1.1, size2.height * 1.1), frontReminderRect.center, mat1)
                        Imgproc.getRectSubPix(splitList[1], Size(size2.width * 1.1, size2.height * 1.1), frontReminderRect.center, mat2)
                        Imgproc.getRectSubPix(splitList[2], Size(size2.width * 1.1, size2.height * 1.1), frontReminderRect.center, mat3)
                        Imgproc.getRectSubPix(splitList[3], Size(size2.width * 1.1, size2.height * 1.1), frontReminderRect.center, mat4)
                        var mergeList = ArrayList<Mat>()
                        mergeList.add(mat1)
                        mergeList.add(mat2)
                        mergeList.add(mat3)
                        mergeList.add(mat4)
                        var solvedCube = Mat()
                        Core.merge(mergeList, solvedCube)
                        // Rotates the crop by 270 degrees about its own centre, keeping its size.
                        M = Imgproc.getRotationMatrix2D(Point(solvedCube.size().width / 2, solvedCube.size().height / 2), 270.0, 1.0)
                        Imgproc.warpAffine(solvedCube, solvedCube, M, solvedCube.size(), Imgproc.INTER_CUBIC)
                        // The bitmap matches the crop's size; matToBitmap converts the 4-channel
                        // Mat into it.
                        val bm = Bitmap.createBitmap(solvedCube.cols(), solvedCube.rows(), Bitmap.Config.RGB_565)
                        Utils.matToBitmap(solvedCube, bm)
                        // Each side shrinks to a sixth, e.g. 600 by 600 becomes 100 by 100, before
                        // it is put into the intent.
                        val bm0 = Bitmap.createScaledBitmap(bm, bm.width / 6, bm.height / 6, true)
                        rotatedFront.release()
                        mat1.release()
                        mat2.release()
                        mat3.release()
                        mat4.release()
                        solvedCube.release()
                        // PhotoSolverSolution receives the move text under "solution" and the
                        // front image under "frontView".
                        val solutionActivity = Intent(this, PhotoSolverSolution::class.java)
                        solutionActivity.putExtra("solution", solution)
                        solutionActivity.putExtra("frontView", bm0)
                        startActivity(solutionActivity)
                    }
                    //if it is not verified, send to PhotoSolverSolution to say the cube is not solvable and ask to rescan
                    else {
                        // This path sends only the message text under "solution", with no
                        // "frontView" extra.
                        var solutionActivity = Intent(this, PhotoSolverSolution::class.java)
                        solutionActivity.putExtra("solution", "The detected cube is not solvable. Please rescan.")
                        startActivity(solutionActivity)
                    }
                    // The scan is used up: the next capture starts a new scan from the front face.
                    rawFaces.clear()
                }
                else {
                    // rawFaces.size is 1 to 5 here, so nextText gives the prompt for the next
                    // face.
                    val instructionTxt = findViewById<TextView>(R.id.instructionTxt)
                    // Frames come on the camera's thread, and only the UI thread may change a view.
                    val prompt = nextText(rawFaces.size)
                    runOnUiThread { instructionTxt.setText(prompt) }
                }
            }
            else {
                boxColor = Scalar(0.0,255.0,0.0)
                drawBoxes(rgbaFrame, finalR)
            }
        }




        //releasing of the Mats
        grayFrame.release()
        pyr.release()
        hierarchy.release()

        //returning rgbaFrame, which is inputFrame.rgba() but with colored boxes/lines
        return rgbaFrame
    }

    //scramble strings in Kociemba format
    private fun getScramble(cube: String): String {
        // cube holds six 9-character blocks in scan order: F 0-8, R 9-17, B 18-26, L 27-35, U
        // 36-44, D 45-53. U is read as 42, 39, 36, then 43, 40, 37, and so on, i.e. column by
        // column from the bottom row of the scanned grid, a quarter turn; D is read as 47, 50, 53
        // and onward, another quarter turn. R, F, L and B are copied unchanged.
        var s = ""
        //changing from scan order (F, R, B, L, U, D) to Kociemba order (U, R, F, D, L, B)
        var cubeReordered = ""
        cubeReordered += cube[42]
        cubeReordered += cube[39]
        cubeReordered += cube[36]
        cubeReordered += cube[43]
        cubeReordered += cube[40]
        cubeReordered += cube[37]
        cubeReordered += cube[44]
        cubeReordered += cube[41]
        cubeReordered += cube[38]
        cubeReordered += cube.substring(9, 18)
        cubeReordered += cube.substring(0, 9)
        cubeReordered += cube[47]
        cubeReordered += cube[50]
        cubeReordered += cube[53]
        cubeReordered += cube[46]
        cubeReordered += cube[49]
        cubeReordered += cube[52]
        cubeReordered += cube[45]
        cubeReordered += cube[48]
        cubeReordered += cube[51]
        cubeReordered += cube.substring(27, 36)
        cubeReordered += cube.substring(18,27)
        //changing from numbers to letters
        for(i in 0 until cubeReordered.length) {
            // getNumericValue turns a digit character such as '3' into 3, and faceId then maps it
            // to a face letter.
            s += (faceId(Character.getNumericValue(cubeReordered[i])))
        }
        return s
    }
    /**
     * The group seeded from the first scanned face's centre (0) becomes F, and so on; any value
     * other than 0 to 4 maps to D.
     */
    fun faceId(x: Int): String {
        return when (x) {
            0 -> "F"
            1 -> "R"
            2 -> "B"
            3 -> "L"
            4->"U"
            else-> "D"
        }
    }
    /**
     * Draws into frame in place using the current boxColor with thickness 5 and returns the same
     * Mat; callers ignore the return value.
     */
    private fun drawBoxes(frame: Mat, boxes: ArrayList<RotatedRect>): Mat{
        //going through each RotatedRect in boxes
        for (m in boxes) {
            val vertices = Array(4){Point()}
            //getting the four points of it
            m.points(vertices)
            //drawing edges
            for (i in 0..3) {
                //"line" takes two points, a Scalar to color
                Imgproc.line(frame, vertices[i], vertices[(i + 1) % 4], boxColor, 5)
            }
        }
        return frame
    }

    //detect edges, lower threshold and high threshold
    fun detectEdges(greyScale: Mat): Mat{
        // Canny uses a 1:3 threshold pair, here 50 and 150, and writes its result into its input.
        val lowerThreshold = 50.0
        val highThreshold = lowerThreshold * 3
        Imgproc.Canny(greyScale, greyScale, lowerThreshold, highThreshold)
        return greyScale
    }

    //algorithm for getting all combinations
    fun getAllCombs(allBoxes: ArrayList<RotatedRect>): ArrayList<ArrayList<RotatedRect>> {
        // Indices strictly increase from i to q, so each 9-box subset appears once, in index
        // order. The count is n choose 9: 9 boxes give 1, 10 give 10, 12 give 220. With fewer than
        // nine boxes the outer range is empty and the list is empty.
        var result: ArrayList<ArrayList<RotatedRect>> = ArrayList()
        for (i in 0..allBoxes.size - 9){
            for (j in i + 1..allBoxes.size - 8){
                for (k in j + 1..allBoxes.size - 7){
                    for (l in k + 1..allBoxes.size - 6){
                        for (m in l + 1..allBoxes.size - 5){
                            for (n in m + 1..allBoxes.size - 4){
                                for (o in n + 1..allBoxes.size - 3){
                                    for (p in o + 1..allBoxes.size - 2){
                                        for (q in p + 1..allBoxes.size - 1){
                                            var newComb = arrayListOf(allBoxes[i], allBoxes[j], allBoxes[k], allBoxes[l], allBoxes[m], allBoxes[n], allBoxes[o], allBoxes[p], allBoxes[q] )
                                            result.add(newComb)
                                        }
                                    }

                                }
                            }

                        }
                    }
                }
            }
        }
                    return result
    }

    //algorithm for getting all permutations
    fun getPermutations(num: Array<Point>?): Set<Array<Point>>? {
        if (num == null)
            return null
        // Arrays compare by identity, so each built ordering stays its own set entry: n! entries,
        // 9! = 362880 for a face.
        var sequences = HashSet<Array<Point>>()
        if (num.size == 0) {
            // add the empty sequence
            sequences.add(arrayOf())
            return sequences
        }
        // Permutes the rest recursively, then inserts the first element at every position 0 to
        // size of each smaller ordering. Example: [a, b] becomes [a, b] and [b, a].
        val firstElement = num[0]
        val remainingElements = Arrays.copyOfRange(num, 1, num.size)
        val permutationsOfRemaining = getPermutations(remainingElements)
        for (smallerPermutated in permutationsOfRemaining!!) {
            var index = 0
            while (index <= smallerPermutated.size) {
                // copyOf adds one empty slot at the end; elements from index onward shift right by
                // one before the first element fills index.
                val temp = Arrays.copyOf(smallerPermutated, smallerPermutated.size + 1)
                var i = temp.size - 1
                while (i > index) {
                    temp[i] = temp[i - 1]
                    i--
                }
                temp[index] = firstElement
                sequences.add(temp)
                index++
            }
        }
        return sequences
    }
    //updates kgroup class so faces can be sorted out
    private fun kgroupFacelets(points: ArrayList<Scalar>): String {
        var kgroup =  arrayListOf(kgroup(points[4]), kgroup(points[13]), kgroup(points[22]),
            kgroup(points[31]), kgroup(points[40]), kgroup(points[49]))
        // Exactly six rounds of assign-then-update run, with no convergence test.
        for (iterate in 1 until 7){
            for (k in kgroup){
                k.pointsIndex = ArrayList()
            }
            for ((pointIndex, p) in points.withIndex()){
                var minDist = 9999999.0;
                var index = 0;
                for (k in kgroup){
                    // Euclidean distance over the first three channels of the mean colour; the
                    // fourth is ignored.
                    var dist = sqrt((k.centroid.`val`[0] - p.`val`[0]).pow(2.0) +
                            (k.centroid.`val`[1] - p.`val`[1]).pow(2.0) +
                            (k.centroid.`val`[2] - p.`val`[2]).pow(2.0))
                    // Strict comparison gives ties to the earlier group.
                    if (dist < minDist){
                        minDist = dist;
                        index = kgroup.indexOf(k)
                    }
                }
                kgroup[index].pointsIndex.add(pointIndex)
            }
            for (k in kgroup){
                // Centroids change only after every point has been assigned, so each round's
                // assignments use the previous round's centroids.
                k.updateCentroid(points)
            }
        }
        // Every point lands in exactly one group in the last round, so all 54 entries are set
        // before the string is built; a solved cube scanned in order gives nine 0s, nine 1s, and
        // so on.
        var faceIds: Array<Int?> = arrayOfNulls(54)
        for (k in kgroup){
            for (i in k.pointsIndex){
                faceIds[i] = kgroup.indexOf(k)
            }
        }
        var s = ""
        for (i in 0 .. 53){
            s+= faceIds[i]
        }
        return s
    }
    /**
     * c is the number of faces captured so far; 1 to 5 give the next instruction, any other count
     * gives the error text.
     */
    fun nextText(c: Int): String {
        return when (c) {
            1 -> "Rotate right to capture right face."
            2 -> "Rotate right to capture back face."
            3 -> "Rotate right to capture left face."
            4 -> "Rotate up to capture top face."
            5 -> "Rotate down twice to capture bottom face."
            else-> "There has been an error, please start over"
        }
    }

}
