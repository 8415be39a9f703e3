/*
 * Shows the photo solver's result. The solution text arrives in the intent's "solution" extra, and
 * a Bitmap may arrive in "frontView". onCreate picks one of four outcomes: a solved message, a
 * notation-font rendering, the plain unsolvable message, or plain move text. Except for the solved
 * message, each outcome also sets the learn button, the front-face image and their captions to
 * visible or gone according to the "settings" preferences. convertVisual rewrites the moves into
 * letters of the cubenotation font for the visual case.
 */
package com.example.cubeassistant

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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

import kotlin.math.roundToInt

class PhotoSolverSolution : AppCompatActivity() {
    /**
     * Assigned at the start of onCreate before any read; the three keys read here all default to
     * true when absent.
     */
    lateinit var settingsShared: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_solver_solution)

        settingsShared = getSharedPreferences("settings", Context.MODE_PRIVATE)

        // A missing extras bundle fails on the !!, and a missing key fails on the cast to a
        // non-null CharSequence, before anything is shown.
        var solution = intent.extras!!.get("solution") as CharSequence

        // An exact match of this move sequence is replaced by a solved message, and in that case
        // no view visibility is changed, so the layout's own defaults apply.
        solution = if(solution == "R L U2 R L' B2 U2 R2 F2 L2 D2 L2 F2") {
            "Cube is already solved!"
        } else {
            // Visual rendering is on by default, and the unsolvable message is kept out of this
            // branch so it stays readable text instead of going through convertVisual.
            if(settingsShared.getBoolean("Visual Notation", true) && solution != "The detected cube is not solvable. Please rescan.") {
                val typeface = ResourcesCompat.getFont(this, R.font.cubenotation)
                val notationSolution = convertVisual(solution.toString())
                val visualSol = SpannableStringBuilder(notationSolution)
                visualSol.setSpan(
                        CustomTypefaceSpan(typeface!!),
                        0,
                        visualSol.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                // Both spans cover the whole string with inclusive flags: the first swaps in the
                // notation font, and this one draws the text at 150% of the TextView's size.
                visualSol.setSpan(
                        RelativeSizeSpan(1.5f),
                        0,
                        visualSol.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                // In the visual case the learn button and its caption are hidden whatever the Show
                // Learn Button setting says.
                val learnBtn = findViewById<Button>(R.id.learnBtn)
                learnBtn.visibility = View.GONE
                val learnTxt = findViewById<TextView>(R.id.learnTxt)
                learnTxt.visibility = View.GONE

                if(settingsShared.getBoolean("Display Front Face", true)){
                    findViewById<ImageView>(R.id.frontFaceImage).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.imageTextTxt).visibility = View.VISIBLE
                    // Whenever Display Front Face is on, the frontView extra must hold a Bitmap,
                    // or this cast throws.
                    findViewById<ImageView>(R.id.frontFaceImage).setImageBitmap(intent.extras!!.get("frontView") as Bitmap)

                }else{
                    findViewById<ImageView>(R.id.frontFaceImage).visibility = View.GONE
                    findViewById<TextView>(R.id.imageTextTxt).visibility = View.GONE
                }

                val params = findViewById<ImageView>(R.id.frontFaceImage).layoutParams as ConstraintLayout.LayoutParams
                // A dp value is turned into pixels by the screen density: 25 dp at a density of
                // 2.0 gives 50 px.
                params.bottomMargin = (25 * resources.displayMetrics.density).roundToInt()
                visualSol
            } else if (solution == "The detected cube is not solvable. Please rescan.") {
                findViewById<ImageView>(R.id.frontFaceImage).visibility = View.GONE
                findViewById<TextView>(R.id.imageTextTxt).visibility = View.GONE
                findViewById<Button>(R.id.learnBtn).visibility = View.GONE
                findViewById<TextView>(R.id.learnTxt).visibility = View.GONE

                solution
            } else {
                // This branch shows plain text when Visual Notation is off; here the learn
                // controls follow their own setting, which defaults to shown.
                if(settingsShared.getBoolean("Show Learn Button", true)){
                    findViewById<Button>(R.id.learnBtn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.learnTxt).visibility = View.VISIBLE
                }
                else {
                    findViewById<Button>(R.id.learnBtn).visibility = View.GONE
                    findViewById<TextView>(R.id.learnTxt).visibility = View.GONE
                }

                if(settingsShared.getBoolean("Display Front Face", true)){
                    findViewById<ImageView>(R.id.frontFaceImage).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.imageTextTxt).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.frontFaceImage).setImageBitmap(intent.extras!!.get("frontView") as Bitmap)

                }else{
                    findViewById<ImageView>(R.id.frontFaceImage).visibility = View.GONE
                    findViewById<TextView>(R.id.imageTextTxt).visibility = View.GONE
                }

                val params = findViewById<ImageView>(R.id.frontFaceImage).layoutParams as ConstraintLayout.LayoutParams
                // Plain text uses a 210 dp margin, which is 420 px at a density of 2.0.
                params.bottomMargin = (210 * resources.displayMetrics.density).roundToInt()
                solution
            }
        }

        // solution is typed CharSequence, so either a String or the spanned builder lands here
        // with its spans intact.
        findViewById<TextView>(R.id.solutionTxt).text = solution
    }

    /**
     * Turns moves into letters for the notation font. For example, "R2 U' " or "R2 U'" splits into
     * R2 and U', and becomes "GGM".
     */
    private fun convertVisual(solutionPassed: String): String {
        // Trimmed first, so every element is a move whether or not the answer ends in a space.
        var newMoves = Regex("\\s").split(solutionPassed.trim()).toTypedArray()

        // Every element must have at least one character because move[0] is read unchecked; two
        // whitespace characters in a row inside the solution would yield an empty element.
        var resultAsVisual = ""

        for(move in newMoves) {
            //parse first char to get its current visual form
            var visualMove = when (move[0]) {
                'U' -> "N"
                'R' -> "G"
                'L' -> "B"
                'D' -> "J"
                'F' -> "O"
                'B' -> "C"
                else -> {
                    ""
                }
            }

            //a double move repeats the visual form, any other suffix switches to the inverted form
            if (move.length > 1) {
                // Only the second character is examined: any suffix other than '2', such as an
                // apostrophe, selects the inverted letter, and any characters after the second are
                // ignored.
                if (move[1] == '2') {
                    //simply append previously converted move twice, to indicate double move
                    visualMove += visualMove
                } else {
                    // For example, "F' D2 B" becomes O inverted to P, then J doubled to JJ, then C
                    // unchanged, giving "PJJC".
                    visualMove = when (visualMove) {
                        "B" -> "A"
                        "C" -> "D"
                        "G" -> "H"
                        "N" -> "M"
                        "O" -> "P"
                        "J" -> "I"
                        else -> {
                            // This keeps the empty string from an unrecognised face, so such a
                            // move adds nothing even with a suffix.
                            visualMove
                        }
                    }
                }
            }
            resultAsVisual += visualMove
        }


        return resultAsVisual
    }

    /**
     * Finishing returns the user to the screen that started this one.
     */
    fun goBack(view: View){
        finish()
    }

    /**
     * Opens the learn screen on top of this one, so finishing it returns here.
     */
    fun goLearn(view: View) {
        val intent = Intent(this, LearnActivity::class.java)
        startActivity(intent)
    }
}
