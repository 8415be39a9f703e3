/*
 * Scans the six faces of a 3x3 cube through the back camera, reads each sticker's average color,
 * and passes a solver's move sequence to the next screen. Each frame goes through onCameraFrame on
 * the camera thread. Edge detection finds square-ish contours, overlapping boxes are pruned, and
 * the tightest group of nine is taken as a face. While the capture button is held, that face's
 * nine colors are appended to rawFaces. After the sixth capture, kgroupFacelets clusters the 54
 * colors, getScramble reorders them into the solver's facelet string, and the two-phase Search
 * computes the solution. Captures must follow the order given by nextText (front, right, back,
 * left, top, bottom), because the cluster seeds and the reordering both depend on it.
 */
package com.syralia.cubecompanion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import java.util.Arrays

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.android.synthetic.main.activity_photo_solver.*

import org.kociemba.twophase.Search
import org.kociemba.twophase.Tools
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.JavaCameraView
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

class PhotoSolverActivity : AppCompatActivity(), CameraBridgeViewBase.CvCameraViewListener2 {

    /**
     * These are per-frame buffers. rgbaFrame is replaced every frame with the camera's RGBA image,
     * drawn on, and returned for display.
     */
    private var rgbaFrame = Mat()
    private var grayFrame = Mat()
    private var edgesFrame = Mat()

    /**
     * Outline color used by drawBoxes, in RGBA order. onCameraFrame sets it to red (255,0,0)
     * first, orange once 9 to 12 candidates are found, and green when a face passes but no capture
     * is requested.
     */
    private var boxColor = Scalar(255.0,255.0,255.0)

    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Holds one entry per captured face, each with nine mean RGBA Scalars in the chosen grid
     * order. It fills in capture order and is cleared after the sixth face is processed.
     */
    var rawFaces: ArrayList<ArrayList<Scalar>> = ArrayList()

    /**
     * Set by the capture button's touch listener on the UI thread, then read and reset in
     * onCameraFrame on the camera thread. The first frame handled during a press either captures
     * or shows the failure message, and then clears the flag.
     */
    private var btnPressed = false

    /**
     * Holds a copy of the frame from the first capture and the face rectangle found in it. After
     * the sixth capture, both are used to cut out a preview of the front face.
     */
    lateinit var rotatedFront: Mat
    private var frontReminderRect = RotatedRect()

    /**
     * Receives the result of asynchronous OpenCV loading started in onResume. Success needs no
     * action here; any other status goes to the base class handling.
     */
    private val mLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                }
                else -> {
                    super.onManagerConnected(status)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        firebaseAnalytics = Firebase.analytics

        val reqPer = 1
        // Request code 1 is never compared in onRequestPermissionsResult, which acts only on the
        // first result.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), reqPer)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_solver)
        // Tells the OpenCV camera view that permission was granted so it will open the camera.
        // Until the user answers the request, onRequestPermissionsResult does this instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) cameraView.setCameraPermissionGranted()
        cameraView.setCvCameraViewListener(this)
        cameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK)
        cameraView.enableView()

        // The listener consumes every touch and calls performClick on release, so btnPressed is
        // true from press to release. onCameraFrame may clear it sooner after handling one press.
        captureBtn.setOnTouchListener { _, event ->
            when(event.action) {
                MotionEvent.ACTION_DOWN -> btnPressed = true
                MotionEvent.ACTION_UP -> {
                    btnPressed = false
                    captureBtn.performClick()
                }
            }
            true
        }
        // Loads an interstitial ad up front. It is shown only after a solvable cube has been
        // scanned.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

    }

    /**
     * Closes the screen. The View parameter lets this method serve as a click handler.
     */
    fun goBack(v: View){
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is examined, since only the camera permission is requested.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraView.setCameraPermissionGranted()
            cameraView.enableView()
        }
    }

    override fun onPause() {
        super.onPause()
        if (cameraView != null){ cameraView.disableView() }
    }

    override fun onResume() {
        super.onResume()

        // initDebug loads the bundled OpenCV library directly. Only if that fails is the
        // asynchronous loader used, with mLoaderCallback receiving the status.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_1_0, this, mLoaderCallback)
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }

        cameraView.enableView()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (cameraView != null){ cameraView.disableView() }
    }

    override fun onCameraViewStarted(width: Int, height: Int) {
    }

    override fun onCameraViewStopped() {
    }

    /**
     * Returns the frame to display with outlines drawn on it. Outlines are red when 9 to 12
     * candidate squares are not found, orange when candidates exist but no face of nine fits, and
     * green when a face fits while the button is up. A capture happens when a face fits while the
     * button is held.
     */
    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame): Mat {

        boxColor = Scalar(255.0,0.0,0.0)

        rgbaFrame=inputFrame.rgba()
        grayFrame = inputFrame.gray()

        val lowResMat = Mat()
        // Reducing to half size and scaling back up blurs the gray image, which removes fine noise
        // before Canny. For example, 1280x720 goes to 640x360 and back to 1280x720.
        Imgproc.pyrDown(grayFrame, lowResMat, Size((grayFrame.cols()/2).toDouble(), (grayFrame.rows()/2).toDouble()));
        Imgproc.pyrUp(lowResMat, grayFrame, grayFrame.size());

        // detectEdges writes its result over its input, so edges are computed on a copy.
        edgesFrame = grayFrame.clone()

        edgesFrame = detectEdges(edgesFrame)

        // Dilation thickens edge lines and closes small gaps, so each sticker outline can form one
        // closed contour.
        Imgproc.dilate(edgesFrame, edgesFrame, Mat(), Point(-1.0,1.0), 1)

        val contours = ArrayList<MatOfPoint>()
        val hierarchy = Mat()
        // RETR_EXTERNAL returns only outermost contours, so contours nested inside another are not
        // returned as extra candidates.
        Imgproc.findContours(edgesFrame, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)

        edgesFrame.release()
        grayFrame.release()

        val possCubes = ArrayList<MatOfPoint>()

        for (contour in contours){
            val mp2f = MatOfPoint2f()
            contour.convertTo(mp2f, CvType.CV_32FC2)

            val rect = Imgproc.minAreaRect(mp2f)
            mp2f.release()

            val height = rect.size.height
            val width = rect.size.width

            // Keeps near-square boxes only: the longer side may be at most 1.4 times the shorter.
            // For example, 100x130 passes (1.3) and 100x150 is skipped (1.5).
            if (height / width > 1.4 || width/height > 1.4) {continue}

            val rectArea = width*height
            // The area must lie between 6400 and 90000 square pixels, which for a square means
            // sides of about 80 to 300 pixels.
            if (rectArea < 6400 || rectArea > 90000) {continue}

            possCubes.add(contour)
        }

        // Continues only with 9 to 12 candidates. Any other count draws the candidates in red and
        // ends the frame here.
        if (!(possCubes.size<13 && possCubes.size>8) ) {

            // A press that lands on such a frame is used up by this message, so the user must
            // press again.
            if (btnPressed){
                runOnUiThread(Runnable {
                    Toast.makeText(this, "No valid cube detected", Toast.LENGTH_LONG).show()
                })
                btnPressed = false
            }

            val mRects = ArrayList<RotatedRect>()
            for (potentialCube in possCubes) {
                val mp2f = MatOfPoint2f()
                potentialCube.convertTo(mp2f, CvType.CV_32FC2)

                val rect = Imgproc.minAreaRect(mp2f)
                mRects.add(rect)
                mp2f.release()
            }

            rgbaFrame = drawBoxes(rgbaFrame, mRects)

            grayFrame.release()
            lowResMat.release()
            hierarchy.release()
            for (contour in contours) contour.release()

            return rgbaFrame
        }

        boxColor = Scalar(255.0,165.0,0.0)

        // Recomputes the same rectangles as the filtering loop, this time from the kept contours.
        val possRects = ArrayList<RotatedRect>()
        for (potentialCube in possCubes) {
            val mp2f = MatOfPoint2f()
            potentialCube.convertTo(mp2f, CvType.CV_32FC2)

            val rect = Imgproc.minAreaRect(mp2f)
            possRects.add(rect)
            mp2f.release()
        }

        // For any two rectangles that touch or overlap, the larger is dropped, so a box enclosing
        // several stickers loses to the stickers inside it. An index that has already been dropped
        // is not compared again.
        val rectsToBeRemoved = ArrayList<Int>()
        for (rect1Index in 0..possRects.size-2){
            if (rectsToBeRemoved.contains(rect1Index)) {continue}
            for (rect2Index in rect1Index+1..possRects.size-1){
                if (rectsToBeRemoved.contains(rect2Index)) {continue}
                val intersection = Mat()
                // Any result other than INTERSECT_NONE counts as overlap, including full
                // containment.
                val intersectCode = Imgproc.rotatedRectangleIntersection(possRects[rect1Index], possRects[rect2Index], intersection)
                intersection.release()
                if (!(intersectCode == Imgproc.INTERSECT_NONE)){
                    if (possRects[rect1Index].size.area() > possRects[rect2Index].size.area()){
                        rectsToBeRemoved.add(rect1Index)
                    } else{
                        rectsToBeRemoved.add(rect2Index)
                    }
                }
            }
        }

        val finalPossRects = ArrayList<RotatedRect>()
        for (rectIndex in 0..possRects.size-1) {
            if (!(rectsToBeRemoved.contains(rectIndex))){
                finalPossRects.add(possRects[rectIndex])
            }
        }

        //All possible combinations
        val allCombsOf9 = getAllCombs(finalPossRects)

        //Filter through and get best combination for the face
        var specFace = ArrayList<RotatedRect>()
        // bestRatio starts at 10 so any real combination replaces it. If no combination exists,
        // bestfaceRect keeps its zero size, its width/height ratio is NaN, and the check below
        // rejects the frame.
        var bestRatio = 10.0
        var bestfaceRect = RotatedRect() //How we will get the center point for rotation

        // getAllCombs returns every 9-element subset: none when fewer than 9 rectangles remain,
        // and C(12,9) = 220 when 12 remain. Each subset is scored as the area of the smallest
        // rotated rectangle around all 36 corners divided by the summed sticker areas, and the
        // lowest score wins. For example, nine 100x100 stickers inside a 330x330 box score
        // 108900/90000 ≈ 1.21.
        allCombsOf9.parallelStream().forEach{
            val facePoints = ArrayList<Point?>()

            var totalAreas = 0.0
            for (each in it){
                totalAreas += each.size.height*each.size.width
                val points = arrayOfNulls<Point>(4)
                each.points(points)
                facePoints.addAll(points.toList())
            }

            val facePointsMat = MatOfPoint2f()
            facePointsMat.fromList(facePoints)

            var faceRect = Imgproc.minAreaRect(facePointsMat)
            val currentRatio = (faceRect.size.height*faceRect.size.width)/totalAreas

            // Combinations are evaluated in parallel, so the best result is updated under a lock
            synchronized(this) {
                if (currentRatio < bestRatio){
                    bestRatio = currentRatio
                    specFace = it
                    bestfaceRect = faceRect
                }
            }

            //Clean up memory and rects
            facePointsMat.release()
        }

        // A face is accepted when its score is below 1.3 or when its bounding box is near square
        // (width/height between 0.87 and 1.15). Either test alone is enough.
        if (!(bestRatio < 1.3 || (bestfaceRect.size.width/bestfaceRect.size.height < 1.15 && bestfaceRect.size.width/bestfaceRect.size.height > 0.87))){
            if (btnPressed){
                runOnUiThread(Runnable {
                    Toast.makeText(this, "No valid cube detected", Toast.LENGTH_LONG).show()
                })
                btnPressed = false
            }

            // On rejection, all pruned candidates are drawn in the current orange.
            rgbaFrame = drawBoxes(rgbaFrame, finalPossRects)
        } else if (btnPressed){

            btnPressed = false

            //Now to sort the boxes
            val centers = ArrayList<Point>()
            for (rect in specFace){
                centers.add(rect.center)
            }
            val faceCenter = bestfaceRect.center

            // Nine reference points spaced 450 pixels apart around the face center. They are
            // listed column by column from the largest x, with y increasing within each column.
            // Permutation slot i is compared with reference point i.
            val idealCenters = ArrayList<Point>()
            val distMltply = 450
            idealCenters.add(Point(faceCenter.x + distMltply, faceCenter.y - distMltply))
            idealCenters.add(Point(faceCenter.x + distMltply, faceCenter.y))
            idealCenters.add(Point(faceCenter.x + distMltply, faceCenter.y + distMltply))
            idealCenters.add(Point(faceCenter.x, faceCenter.y - distMltply))
            idealCenters.add(Point(faceCenter.x, faceCenter.y))
            idealCenters.add(Point(faceCenter.x, faceCenter.y + distMltply))
            idealCenters.add(Point(faceCenter.x - distMltply, faceCenter.y - distMltply))
            idealCenters.add(Point(faceCenter.x - distMltply, faceCenter.y))
            idealCenters.add(Point(faceCenter.x - distMltply, faceCenter.y + distMltply))

            //Permutate through possible orders
            val perms = getPermutations(centers.toTypedArray())

            // getPermutations yields all 9! = 362880 orderings of the nine centers. It returns
            // null only for null input.
            val perms2List = ArrayList<Array<Point>>()
            if (perms != null) {
                perms2List.addAll(perms)
            }

            //Pick the permutation with the greatest total squared distance to idealCenters
            var farthestDist = 0.0
            var farthestPointPerm = arrayListOf<Point>()

            for (permutation in perms2List){
                // Every total starts from the same constant, which shifts all totals equally and
                // does not change which permutation is chosen.
                var totalDist = 99999999.0
                for (i in 0..8){
                    totalDist += (Math.hypot(permutation[i].x - idealCenters[i].x, permutation[i].y - idealCenters[i].y)).pow(2)
                }

                // Strict > keeps the first permutation reached among equal totals, in the
                // HashSet's iteration order.
                if (totalDist>farthestDist){
                    farthestDist = totalDist
                    farthestPointPerm = ArrayList(permutation.toList())
                }
            }

            val finalOrder = arrayListOf<RotatedRect>()

            // Maps each chosen center back to its rectangle through its index in centers, so
            // finalOrder follows the chosen permutation.
            for (p in farthestPointPerm){
                finalOrder.add(specFace[centers.indexOf(p)])
            }


            //Gets average RGBA value for each rect
            val rectsRGBAValues = ArrayList<Scalar>()
            // For each sticker, the whole frame is rotated about the sticker's center by its angle
            // so the sticker becomes axis-aligned. A window of the sticker's size around that
            // center is then cut from each channel and averaged.
            for (rect in finalOrder){
                val mask = Mat()
                val rgbaFrameBeforeROI = Mat()
                var angle = rect.angle.toFloat()
                var size = rect.size
                // OpenCV 4 gives the angle in (0°, 90°]. Above 45°, rotating by angle - 90 and
                // swapping the sides describes the same rectangle with a smaller rotation.
                if (rect.angle > 45.0){
                    angle -= 90.0f
                    size = Size(rect.size.height, rect.size.width)
                }
                val affineMatrix = Imgproc.getRotationMatrix2D(rect.center, angle.toDouble(), 1.0);

                // The rotated image keeps the frame's size; only the region around rect.center is
                // read from it.
                Imgproc.warpAffine(rgbaFrame, rgbaFrameBeforeROI, affineMatrix, rgbaFrame.size(), Imgproc.INTER_CUBIC)

                val rgba = ArrayList<Mat>()
                Core.split(rgbaFrameBeforeROI, rgba);

                val r = Mat()
                val g = Mat()
                val b = Mat()
                val a = Mat()

                // Each channel is cropped separately, then the four crops are merged so that
                // Core.mean returns one Scalar holding mean R, G, B and A.
                Imgproc.getRectSubPix(rgba.get(0), size, rect.center, r)
                Imgproc.getRectSubPix(rgba.get(1), size, rect.center, g)
                Imgproc.getRectSubPix(rgba.get(2), size, rect.center, b)
                Imgproc.getRectSubPix(rgba.get(3), size, rect.center, a)

                val frameList = ArrayList<Mat>()
                frameList.add(r)
                frameList.add(g)
                frameList.add(b)
                frameList.add(a)

                val finalFrame = Mat()
                Core.merge(frameList, finalFrame)

                rectsRGBAValues.add(Core.mean(finalFrame))

                //release the unneeded resources
                rgbaFrameBeforeROI.release()
                for (channel in rgba) channel.release()
                affineMatrix.release()
                r.release(); g.release(); b.release(); a.release()
                finalFrame.release()
            }

            rawFaces.add(rectsRGBAValues)

            //saving the first one
            if (rawFaces.size == 1) {
                // Clones are needed because rgbaFrame and bestfaceRect are replaced by later
                // frames. The copy is kept until the sixth capture.
                frontReminderRect = bestfaceRect.clone()
                rotatedFront = rgbaFrame.clone()
            }
            //Check if we are done
            if (rawFaces.size == 6) { //we are done
                //Convert to single ArrayList
                val allRawRGBAs = ArrayList<Scalar>()
                // Flattens in capture order: 0-8 front, 9-17 right, 18-26 back, 27-35 left, 36-44
                // top and 45-53 bottom.
                for (face in rawFaces){
                    for (rgbaCellAvg in face){
                        allRawRGBAs.add(rgbaCellAvg)
                    }
                }

                // Produces 54 digits from 0 to 5, one per facelet. Digit k means the color cluster
                // seeded by the center of the k-th captured face.
                val groupedCube = kgroupFacelets(allRawRGBAs)

                val scramble = getScramble(groupedCube)

                // Tools.verify returns 0 only for a facelet string that describes a valid cube.
                // For example, a cluster with other than nine members fails here, and the user is
                // asked to rescan.
                if (Tools.verify(scramble) == 0){
                    // Arguments are a maximum depth of 30, a time limit of 60, and no separator
                    // marking the two phases.
                    val solution = Search.solution(scramble, 30, 60, false)

                    // The ad is shown from the UI thread because frames arrive on the camera
                    // thread.
                    runOnUiThread {
                        if (mInterstitialAd.isLoaded) {
                            mInterstitialAd.show()
                        } else {
                            Log.d("AdDebug", "The interstitial wasn't loaded yet.")
                        }
                    }

                    // The saved front rectangle is made axis-aligned the same way as each sticker
                    // above, and the saved frame is rotated in place.
                    var frontAngle = frontReminderRect.angle.toFloat()
                    var frontSize = frontReminderRect.size
                    if (frontReminderRect.angle > 45.0){
                        frontAngle -= 90.0f
                        frontSize = Size(frontReminderRect.size.height, frontReminderRect.size.width)
                    }
                    val frontAffineMatrix = Imgproc.getRotationMatrix2D(frontReminderRect.center, frontAngle.toDouble(), 1.0);
                    Imgproc.warpAffine(rotatedFront, rotatedFront, frontAffineMatrix, rotatedFront.size(), Imgproc.INTER_CUBIC)

                    val rgba = ArrayList<Mat>()

                    val r = Mat()
                    val g = Mat()
                    val b = Mat()
                    val a = Mat()
                    Core.split(rotatedFront, rgba);
                    // Crop the front face with a 10% margin
                    Imgproc.getRectSubPix(rgba.get(0), Size(frontSize.width*1.1, frontSize.height*1.1), frontReminderRect.center, r)
                    Imgproc.getRectSubPix(rgba.get(1), Size(frontSize.width*1.1, frontSize.height*1.1), frontReminderRect.center, g)
                    Imgproc.getRectSubPix(rgba.get(2), Size(frontSize.width*1.1, frontSize.height*1.1), frontReminderRect.center, b)
                    Imgproc.getRectSubPix(rgba.get(3), Size(frontSize.width*1.1, frontSize.height*1.1), frontReminderRect.center, a)
                    val frontList = ArrayList<Mat>()
                    frontList.add(r)
                    frontList.add(g)
                    frontList.add(b)
                    frontList.add(a)
                    val mergedFrontMat = Mat()
                    Core.merge(frontList, mergedFrontMat)

                    // Rotates the cropped front by 270 degrees about its center, keeping the
                    // crop's size.
                    val rotationMatrix = Imgproc.getRotationMatrix2D(Point(0.0+mergedFrontMat.size().width / 2, 0.0+mergedFrontMat.size().height / 2), 270.0, 1.0)
                    Imgproc.warpAffine(mergedFrontMat, mergedFrontMat, rotationMatrix, mergedFrontMat.size(), Imgproc.INTER_CUBIC)

                    // The RGB_565 bitmap has no alpha channel; matToBitmap converts the 4-channel
                    // Mat into it.
                    val bmFront= Bitmap.createBitmap(mergedFrontMat.cols(), mergedFrontMat.rows(), Bitmap.Config.RGB_565)
                    Utils.matToBitmap(mergedFrontMat, bmFront)

                    // Scales each side to one sixth, so a 363x363 crop becomes 60x60 before it is
                    // put in the extras.
                    val resizedBMFront = Bitmap.createScaledBitmap(bmFront, bmFront.width/6, bmFront.height/6, true)

                    rotatedFront.release()
                    r.release(); g.release(); b.release(); a.release()
                    mergedFrontMat.release()

                    // The solution string and the preview bitmap are passed to PhotoSolverSolution
                    // as "solution" and "frontView".
                    val intent = Intent(this, PhotoSolverSolution::class.java).apply {
                        putExtra("solution", solution)
                        putExtra("frontView", resizedBMFront)
                    }
                    startActivity(intent)
                }else{
                    // For an unsolvable scan, only a message is passed under "solution", with no
                    // "frontView" extra.
                    val intent = Intent(this, PhotoSolverSolution::class.java).apply {
                        putExtra("solution", "The detected cube is not solvable. Please rescan.")
                    }
                    startActivity(intent)

                }
                // The scan is used up: the next capture starts a new scan from the front face.
                rawFaces.clear()
            } else{
                //update text
                val instructionTxt: TextView = findViewById(R.id.instructionTxt)
                // rawFaces.size of 1 to 5 selects the prompt for the next face to capture. Frames
                // come on the camera's thread, and only the UI thread may change a view.
                val prompt = nextText(rawFaces.size)
                runOnUiThread { instructionTxt.text = prompt }
            }
        } else {
            // A face fits but the button is up, so only its nine stickers are outlined, in green.
            boxColor = Scalar(0.0, 255.0,0.0)
            rgbaFrame = drawBoxes(rgbaFrame, specFace)
        }

        grayFrame.release()
        lowResMat.release()
        hierarchy.release()
        for (contour in contours) contour.release()

        return rgbaFrame
    }

    /**
     * Builds the facelet string in the order U, R, F, D, L, B. The top capture is rotated while
     * copied: output cell 0 takes captured cell 6, cell 1 takes cell 3, and cell 2 takes cell 0.
     * The other side faces are copied as captured.
     */
    private fun getScramble(groupedCube: String): String{
        //need to create a scramble from the groupedCube
        var cubeReordered = ""

        cubeReordered += groupedCube[42]
        cubeReordered += groupedCube[39]
        cubeReordered += groupedCube[36]
        cubeReordered += groupedCube[43]
        cubeReordered += groupedCube[40]
        cubeReordered += groupedCube[37]
        cubeReordered += groupedCube[44]
        cubeReordered += groupedCube[41]
        cubeReordered += groupedCube[38]

        // Right face (second capture), then front face (first capture).
        cubeReordered += groupedCube.substring(9,18)

        cubeReordered += groupedCube.substring(0,9)

        // The bottom capture turns the other way: output cell 0 takes captured cell 2, cell 1
        // takes cell 5, and cell 2 takes cell 8.
        cubeReordered += groupedCube[47]
        cubeReordered += groupedCube[50]
        cubeReordered += groupedCube[53]
        cubeReordered += groupedCube[46]
        cubeReordered += groupedCube[49]
        cubeReordered += groupedCube[52]
        cubeReordered += groupedCube[45]
        cubeReordered += groupedCube[48]
        cubeReordered += groupedCube[51]

        // Left face, then back face, completing U R F D L B.
        cubeReordered += groupedCube.substring(27,36)

        cubeReordered += groupedCube.substring(18,27)

        var finalScramble = ""
        // Each digit is a cluster index that faceId turns into a face letter. For example, '4',
        // the cluster seeded by the top capture's center, becomes "U".
        for (i in 0 until cubeReordered.length){
            finalScramble += (faceId(Character.getNumericValue(cubeReordered[i])))
        }

        return  finalScramble
    }

    /**
     * Draws each rectangle's four edges, 5 pixels thick in the current boxColor, directly into
     * frame and returns the same Mat.
     */
    private fun drawBoxes(frame: Mat, boxes: ArrayList<RotatedRect>): Mat {
        for(rect in boxes){
            val points = arrayOfNulls<Point>(4)
            rect.points(points)
            for (index in 0..3){
                // (index+1)%4 closes the outline by joining corner 3 back to corner 0.
                Imgproc.line(frame, points[index], points[(index+1)%4], boxColor, 5)
            }
        }
        return frame
    }

    /**
     * Runs Canny with a low threshold of 50 and a high threshold of 150, writing the edge map over
     * its input.
     */
    fun detectEdges(greyScale: Mat): Mat{
        Imgproc.Canny(greyScale,greyScale, 50.0,50*3.0)
        return greyScale
    }

    /**
     * Nine nested loops list index tuples x0 < x1 < ... < x8, so each 9-element subset appears
     * exactly once. x0 runs from 0 to 8, but any x0 above size-9 leaves the inner ranges empty;
     * with 12 boxes, only x0 from 0 to 3 yields subsets.
     */
    fun getAllCombs(allBoxes: ArrayList<RotatedRect>): ArrayList<ArrayList<RotatedRect>>{
        val allCombs = ArrayList<ArrayList<RotatedRect>>()

        //Brute force through all the possible combinations
        for (x0 in 0..8){
            for (x1 in x0+1..allBoxes.size-1){
                for (x2 in x1+1..allBoxes.size-1){
                    for (x3 in x2+1..allBoxes.size-1){
                        for (x4 in x3+1..allBoxes.size-1){
                            for (x5 in x4+1..allBoxes.size-1){
                                for (x6 in x5+1..allBoxes.size-1){
                                    for (x7 in x6+1..allBoxes.size-1){
                                        for (x8 in x7+1..allBoxes.size-1){
                                            val comb = arrayOf(allBoxes[x0], allBoxes[x1], allBoxes[x2], allBoxes[x3], allBoxes[x4], allBoxes[x5], allBoxes[x6], allBoxes[x7], allBoxes[x8])
                                            allCombs.add(arrayListOf(*comb))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return allCombs
    }

    /**
     * Builds the permutations of the rest of the array, then inserts the first element at each
     * position. For [a, b]: [b] gives {[b]}, and inserting a gives [a, b] and [b, a]. n items give
     * n! arrays, and a HashSet of arrays compares by identity, so no entries merge.
     */
    fun getPermutations(num: Array<Point>?): Set<Array<Point>>? {
        if (num == null) {
            return null
        }
        /* If the input array is empty, return a set that contains only one entry:
     * the empty array. */
        val allPermsOf0: MutableSet<Array<Point>> = HashSet()
        if (num.isEmpty()) {
            allPermsOf0.add(arrayOf())
            return allPermsOf0
        }

        /* Otherwise this array is nonempty.  Select the first element. */
        val firstElem = num[0]
        val rest = Arrays.copyOfRange(num, 1, num.size);

        /* Recursively get the permutations not using firstElem. */
        val permsOfRest = getPermutations(rest);

        /* Generate the permutations using the first element of the array by inserting
     * firstElem into each possible location. */
        for (perm in permsOfRest!!) {
            for (i in 0..perm.size) {

                /* Create a copy of the permutation and insert firstElem into it. */
                val permCopy = Arrays.copyOf(perm, perm.size + 1)
                // Shifts the copied entries from position i one step right, freeing slot i for
                // firstElem.
                for (j in permCopy.size - 1 downTo i + 1) permCopy[j] = permCopy[j - 1]
                permCopy[i] = firstElem

                /* Add this to the list of permutations. */
                allPermsOf0.add(permCopy)
            }
        }
        return allPermsOf0
    }

    /**
     * Groups the 54 colors into six clusters, seeded with the middle facelet (index 4) of each
     * captured face, over six fixed rounds. Each round clears member lists and assigns every
     * facelet to the nearest centroid by Euclidean distance over the first three channels,
     * ignoring alpha. Each kgroup then updates its centroid from orderedFacelets.
     */
    private fun kgroupFacelets(orderedFacelets: ArrayList<Scalar>): String {
        //Middle facelet of each face
        val centers: MutableList<kgroup> = ArrayList()
        centers.add(kgroup(orderedFacelets[4]))
        centers.add(kgroup(orderedFacelets[4+9]))
        centers.add(kgroup(orderedFacelets[4+9*2]))
        centers.add(kgroup(orderedFacelets[4+9*3]))
        centers.add(kgroup(orderedFacelets[4+9*4]))
        centers.add(kgroup(orderedFacelets[4+9*5]))

        for (x in 1..6) {
            //clearing in each iteration
            for (center in centers){
                center.pointsIndex = ArrayList()
            }

            //Assign each facelet to its closest centroid
            for ((faceletIndex, facelet) in orderedFacelets.withIndex()){
                var closestDist = 9999999.0
                var closestIndex = 0
                for (centroid in centers) {

                    val currentDist = sqrt(
                        (centroid.centroid.`val`[0] - facelet.`val`[0]).pow(2) +
                                (centroid.centroid.`val`[1] - facelet.`val`[1]).pow(2) +
                                (centroid.centroid.`val`[2] - facelet.`val`[2]).pow(2)
                    )

                    // Strict < means a facelet equally close to two centroids joins the one listed
                    // first.
                    if (currentDist < closestDist) {
                        closestIndex = centers.indexOf(centroid)
                        closestDist = currentDist
                    }
                }
                centers[closestIndex].pointsIndex.add(faceletIndex)
            }

            //update the centroids
            for (centroid in centers){
                centroid.updateCentroid(orderedFacelets)
            }
        }

        // Every facelet is assigned in the final round, so all 54 slots receive a cluster index
        // from 0 to 5.
        val groups = arrayOfNulls<Int?>(54) // length 54data points
        for (center in centers){
            for (index in center.pointsIndex){
                groups[index] = centers.indexOf(center)
            }
        }

        var finalGrouped = ""
        for (i in 0..53){
            finalGrouped += groups[i]
        }

        return finalGrouped
    }

    /**
     * Maps a cluster index to a face letter in capture order: front, right, back, left, top. The
     * value 5 and any other value give "D".
     */
    fun faceId(x: Int): String{
        return when (x){
            0 -> "F"
            1 -> "R"
            2 -> "B"
            3 -> "L"
            4 -> "U"
            else -> "D"
        }
    }

    /**
     * Gives the prompt after x faces have been captured, following the order front, right, back,
     * left, top, bottom. Values outside 1 to 5 give the error text.
     */
    fun nextText(x: Int): String{
        return when (x){
            1 -> "Rotate right to capture right face."
            2 -> "Rotate right to capture back face."
            3 -> "Rotate right to capture left face."
            4 -> "Rotate up to capture top face."
            5 -> "Rotate down twice to capture bottom face."
            else -> "There has been an error, please start over"
        }
    }

    companion object {
        init{
            // Loads the native OpenCV library when the class is first initialized, before any Mat
            // field is created.
            System.loadLibrary("opencv_java4")
        }
    }
}
