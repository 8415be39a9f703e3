/*
 * Shows the result of a photo solve passed in through the intent extras "solution" and
 * "frontView", and picks one of four layouts for it. Each branch logs a "photo_solve" analytics
 * event whose "state" names the branch taken. One fixed move sequence is shown as "Cube is already
 * solved!". Otherwise the "Visual Notation" preference chooses between glyphs from the notation
 * font (built by convertVisual) and the plain move text, while "Display Front Face" and "Show
 * Learn Button" toggle the captured image and the link to LearnActivity. The rescan message hides
 * every optional view.
 */
package com.syralia.cubecompanion

import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import kotlin.math.roundToInt

class PhotoSolverSolution : AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Read only in onCreate, and each getBoolean defaults to true, so a setting that was never
     * saved counts as on.
     */
    lateinit var settingsShared: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = Firebase.analytics

        // Opened before any branch below reads a setting from it.
        settingsShared = getSharedPreferences("settings", Context.MODE_PRIVATE)!!

        // Must run before the findViewById calls below, which would otherwise find no views.
        setContentView(R.layout.activity_photo_solver_solution)

        // Both the extra and its cast are forced, so the activity only starts correctly when the
        // caller supplies a CharSequence under "solution".
        var solution: CharSequence = this.intent.extras!!.get("solution")!! as CharSequence

        // This exact sequence is treated as the solved state; only the text and analytics change
        // here, so the image and learn views keep their layout defaults.
        if (solution == "R L U2 R L' B2 U2 R2 F2 L2 D2 L2 F2") {
            solution = "Cube is already solved!"
            firebaseAnalytics.logEvent("photo_solve") {
                param("state", "Solved")
            }
        }

        else if (settingsShared.getBoolean("Visual Notation", true) && solution != "The detected cube is not solvable. Please rescan.") {

            // The font must hold a glyph for every letter convertVisual can produce, and its
            // result is forced non-null when the span is built.
            val typeface = ResourcesCompat.getFont(this, R.font.cubenotation)
            val string = convertVisual(solution.toString())

            // Both spans cover the whole text: the typeface turns the letters into move glyphs and
            // the size span draws them at 1.5 times the normal size.
            solution = SpannableStringBuilder(string).apply {
                setSpan(CustomTypefaceSpan(typeface!!), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(RelativeSizeSpan(1.5f), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }

            // In visual mode the learn link stays hidden whatever the Show Learn Button setting
            // says.
            findViewById<Button>(R.id.learnBtn).visibility = View.GONE
            findViewById<TextView>(R.id.learnTxt).visibility = View.GONE


            if (settingsShared.getBoolean("Display Front Face", true)) {
                findViewById<ImageView>(R.id.frontFaceImage).visibility = View.VISIBLE
                findViewById<TextView>(R.id.imageTextTxt).visibility = View.VISIBLE

                // The frontView extra is read only when the image is shown, so it must be present
                // whenever this setting is on.
                findViewById<ImageView>(R.id.frontFaceImage).setImageBitmap(this.intent.extras!!.get("frontView")!! as Bitmap)
            }
            else {
                findViewById<ImageView>(R.id.frontFaceImage).visibility = View.GONE
                findViewById<TextView>(R.id.imageTextTxt).visibility = View.GONE
            }

            firebaseAnalytics.logEvent("photo_solve") {
                param("state", "Visual")
            }

            val frontFaceImage = findViewById<ImageView>(R.id.frontFaceImage)

            val params = frontFaceImage.layoutParams as ConstraintLayout.LayoutParams

            // Converts 25 dp to pixels, for example 50 px at density 2.0.
            val marginInPx = (resources.displayMetrics.density * 25).roundToInt()

            params.bottomMargin = marginInPx
        }

        else if (solution != "The detected cube is not solvable. Please rescan.") {
            val learnBtn = findViewById<Button>(R.id.learnBtn);
            // Only this branch honours the Show Learn Button setting.
            if (settingsShared.getBoolean("Show Learn Button", true)) {
                learnBtn.visibility = View.VISIBLE
                findViewById<TextView>(R.id.learnTxt).visibility = View.VISIBLE
            }
            else {
                learnBtn.visibility = View.GONE
                findViewById<TextView>(R.id.learnTxt).visibility = View.GONE
            }

            if (settingsShared.getBoolean("Display Front Face", true)) {
                findViewById<ImageView>(R.id.frontFaceImage).visibility = View.VISIBLE
                findViewById<TextView>(R.id.imageTextTxt).visibility = View.VISIBLE

                findViewById<ImageView>(R.id.frontFaceImage).setImageBitmap(this.intent.extras!!.get("frontView")!! as Bitmap)
            }
            else {
                findViewById<ImageView>(R.id.frontFaceImage).visibility = View.GONE
                findViewById<TextView>(R.id.imageTextTxt).visibility = View.GONE
            }

            firebaseAnalytics.logEvent("photo_solve") {
                param("state", "Notation")
            }

            val frontFaceImage = findViewById<ImageView>(R.id.frontFaceImage)

            val params = frontFaceImage.layoutParams as ConstraintLayout.LayoutParams

            // Uses a 210 dp margin instead of 25 dp, for example 630 px at density 3.0.
            val marginInPx = (resources.displayMetrics.density * 210).roundToInt()

            params.bottomMargin = marginInPx
        }

        else {
            // For the rescan message every optional view is hidden and the message itself becomes
            // the displayed text.
            findViewById<ImageView>(R.id.frontFaceImage).visibility = View.GONE
            findViewById<TextView>(R.id.imageTextTxt).visibility = View.GONE
            findViewById<Button>(R.id.learnBtn).visibility = View.GONE
            findViewById<TextView>(R.id.learnTxt).visibility = View.GONE
            firebaseAnalytics.logEvent("photo_solve") {
                param("state", "Error")
            }
        }

        // Shared by all branches; solution is either a plain string or the styled builder, and the
        // TextView keeps its spans.
        findViewById<TextView>(R.id.solutionTxt).text = solution
    }

    // Maps each move of the solution to its glyph in the cube notation font
    private fun convertVisual(solution: String): String {

        // Example: "R U2 F'" (or "R U2 F' ", each move followed by a space) splits to [R, U2, F'],
        // which gives "G" + "NN" + "P" = "GNNP".
        val parts = solution.trim().split("\\s".toRegex()).toTypedArray()

        var result = ""
        for (i in parts.indices) {
            // Only the first character picks the face; any other letter maps to an empty string
            // and adds nothing.
            var construct: String = when (parts[i][0]) {
                'B' -> "C"
                'L' -> "B"
                'F' -> "O"
                'R' -> "G"
                'U' -> "N"
                'D' -> "J"
                else -> ""
            }

            // A second character of '2' doubles the glyph, while any other second character, such
            // as the prime mark, switches to the prime glyph.
            if (parts[i].length > 1) {
                if (parts[i][1] == '2')
                    construct += construct
                else {
                    // An empty construct from an unknown face matches no case and stays empty.
                    when(construct) {
                        "B" -> construct = "A"
                        "C" -> construct = "D"
                        "J" -> construct = "I"
                        "G" -> construct = "H"
                        "O" -> construct = "P"
                        "N" -> construct = "M"
                    }
                }
            }
            result += construct
        }

        return result
    }

    /**
     * Closes this screen and returns to the activity that started it.
     */
    fun goBack(view: View) {
        finish()
    }

    fun goLearn(view: View) {
        val openAlgorithms = Intent(this, LearnActivity::class.java)
        // This activity is not finished, so pressing back in LearnActivity returns to the
        // solution.
        startActivity(openAlgorithms)
    }
}
