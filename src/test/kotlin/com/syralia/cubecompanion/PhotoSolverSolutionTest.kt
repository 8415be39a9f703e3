/*
 * Robolectric tests of PhotoSolverSolution. The screen is started with the solver's answer in the
 * solution extra and, optionally, a front face bitmap in frontView. It reads its switches from the
 * settings preferences. The tests check the text shown, which is glyphs under one typeface span or
 * plain notation, along with which views are visible, the analytics event and where the Learn
 * button leads.
 */
package com.syralia.cubecompanion

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import cs.min2phase.Tools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kociemba.twophase.Search
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PhotoSolverSolutionTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A blank 12 by 12 bitmap. Only its identity is checked, by assertSame against the image's
     * drawable.
     */
    private val frontView = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888)

    private fun settings(vararg values: Pair<String, Boolean>) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        values.forEach { editor.putBoolean(it.first, it.second) }
        // commit writes at once, so the values are in place before the activity reads them during
        // setup.
        editor.commit()
    }

    /** The intent the photo solver builds for a valid cube, its answer from the solver adapter. */
    private fun open(scramble: String) = open(Search.solution(Tools.fromScramble(scramble), 30, 60, false), frontView)

    private fun open(solution: String, front: Bitmap?): PhotoSolverSolution {
        val intent = Intent(context, PhotoSolverSolution::class.java).putExtra("solution", solution)
        // Leaving the extra out matches the unsolvable case, which comes without a front face.
        if (front != null) intent.putExtra("frontView", front)
        return Robolectric.buildActivity(PhotoSolverSolution::class.java, intent).setup().get()
    }

    private fun PhotoSolverSolution.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun visualAnswerShowsGlyphsAndFrontFace() {
        val activity = open("R U2 F'")  // answered "F U2 R' "
        val text = activity.findViewById<TextView>(R.id.solutionTxt).text
        // Four glyphs for three moves: a move ending in 2, such as U2, takes two.
        assertEquals("ONNH", text.toString())
        // Exactly one CustomTypefaceSpan is set on the shown text.
        assertEquals(1, (text as Spanned).getSpans(0, text.length, CustomTypefaceSpan::class.java).size)
        assertTrue(activity.shown(R.id.frontFaceImage) && activity.shown(R.id.imageTextTxt))
        assertSame(frontView, (activity.findViewById<ImageView>(R.id.frontFaceImage).drawable as BitmapDrawable).bitmap)
        assertTrue(!activity.shown(R.id.learnBtn) && !activity.shown(R.id.learnTxt))
        // The logged event names the display mode, Visual here.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "photo_solve {state=Visual}" })
        // an answer with no space after its last move
        assertEquals("ONNH", open("F U2 R'", frontView).findViewById<TextView>(R.id.solutionTxt).text.toString())
    }

    @Test
    fun notationShowsMovesAndLearnButtonOpensLearn() {
        settings("Visual Notation" to false)
        val activity = open("R U2 F'")
        // Plain notation shows the answer exactly as given, trailing space included.
        assertEquals("F U2 R' ", activity.findViewById<TextView>(R.id.solutionTxt).text.toString())
        assertTrue(activity.shown(R.id.learnBtn) && activity.shown(R.id.learnTxt) && activity.shown(R.id.frontFaceImage))

        activity.findViewById<Button>(R.id.learnBtn).performClick()
        assertEquals(LearnActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun notationWithLearnButtonOffHidesIt() {
        settings("Visual Notation" to false, "Show Learn Button" to false)
        val activity = open("R U2 F'")
        assertTrue(!activity.shown(R.id.learnBtn) && !activity.shown(R.id.learnTxt) && activity.shown(R.id.frontFaceImage))
    }

    @Test
    fun solvedCubeSaysSo() {
        // An empty answer is the solved case, and it gets its own message.
        val activity = open("")
        assertEquals("Cube is already solved!", activity.findViewById<TextView>(R.id.solutionTxt).text.toString())
    }

    @Test
    fun unsolvableMessageStandsAlone() {
        val message = "The detected cube is not solvable. Please rescan."
        val activity = open(message, null)
        assertEquals(message, activity.findViewById<TextView>(R.id.solutionTxt).text.toString())
        for (id in listOf(R.id.frontFaceImage, R.id.imageTextTxt, R.id.learnBtn, R.id.learnTxt)) {
            // Each view must be GONE, which is stricter than merely not VISIBLE, so the message
            // lays out alone.
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun frontFaceOffHidesImage() {
        settings("Display Front Face" to false)
        val activity = open("R U2 F'")
        assertTrue(!activity.shown(R.id.frontFaceImage) && !activity.shown(R.id.imageTextTxt))
    }
}
