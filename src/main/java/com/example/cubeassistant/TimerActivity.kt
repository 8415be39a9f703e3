package com.example.cubeassistant

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Random

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.kociemba.twophase.Search
import org.kociemba.twophase.Tools

class TimerActivity : AppCompatActivity() {

    var timeractivated = false
    var btnactivated = false

    lateinit var mAdView : AdView

    lateinit var timerShared : SharedPreferences
    lateinit var settingsShared : SharedPreferences

    var nextScramble = SpannableStringBuilder()
    var baseNextScramble = ""
    var baseScramble = ""

    var displayformat = SimpleDateFormat("mm:ss.SS").apply { timeZone = TimeZone.getTimeZone("UTC") }

    var allSessions = mutableListOf<SolvingSession>()
    private val holdHandler = Handler(Looper.getMainLooper())

    /**
     * Counts down from 999999999 ms in 10 ms ticks, so it acts as a stopwatch for about 11.5 days
     * before onFinish is reached.
     */
    val timer: CountDownTimer = object : CountDownTimer(999999999, 10) {
        // Function for the Timer being set
        override fun onTick(milisLeft: Long) {
            // Elapsed time is the start value minus the time left. For example, 999998765 left
            // gives 1234 ms, which shows as "00:01.23".
            findViewById<TextView>(R.id.timetxt).text =
                displayformat.format(999999999 - milisLeft)
        }

        // Only reached if the countdown runs out
        override fun onFinish() {
            findViewById<TextView>(R.id.timetxt).text = "N/A"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
            // supportActionBar is null when the theme has no action bar. The resulting exception
            // is ignored.
            supportActionBar!!.hide()
        } catch(e: NullPointerException){}
        setContentView(R.layout.activity_timer)

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        timerShared = getSharedPreferences("timer", Context.MODE_PRIVATE)
        settingsShared = getSharedPreferences("settings", Context.MODE_PRIVATE)

        // Initially calculate first next scramble (Which is going to become the upcoming scramble)
        findNextScramble()

        // Setting the scramble displayed
        findViewById<TextView>(R.id.scrambletxt).text = nextScramble
        // Copy the plain form together with the displayed text so the stored scramble matches what
        // the user saw.
        baseScramble = baseNextScramble

        // Coroutine to work in the background
        GlobalScope.launch {
            // Must come after the copy above, because this call overwrites nextScramble and
            // baseNextScramble with the scramble for the following solve.
            findNextScramble()
        }

        // Creating sessions if needed
        if (timerShared.getBoolean("setup", true)) {
            // If the timer is first being opened
            timerShared.edit().putBoolean("setup", false).apply()

            // We need to instantly create a new session
            allSessions.add(SolvingSession())

            // Also making text say just plain 0
            findViewById<TextView>(R.id.timetxt).text = "00:00.00"

            // This will create the sessions.txt file
            beforeLeaving()

            // Only shown on the first launch, while the "setup" flag is still unset.
            Toast.makeText(this, "Press and hold to start timer", Toast.LENGTH_LONG).show()
        } else {
            // If the user has played before, this will get their previous data

            // Getting data from external file
            val fileinput = openFileInput("sessions.txt")
            val objectinput = ObjectInputStream(fileinput)

            // Actually getting data
            val returnedData = objectinput.readObject()
            // Unchecked cast of the list written by beforeLeaving.
            allSessions = returnedData as MutableList<SolvingSession>

            // Closing stream
            objectinput.close()
            fileinput.close()

            // Some extra code below is needed just in case weird stuff happens where there are no sessions represented but there still is one at position 0
            if (allSessions.size == 1 && allSessions.get(0).solves.size == 0) {
                allSessions = mutableListOf()
                allSessions.add(SolvingSession())
            }
        }

        // Setting second row of data
        findViewById<TextView>(R.id.comparetxt).text = getString(R.string.timedisplay, getPB(), getLast())

        // Setting on touch handling
        findViewById<ConstraintLayout>(R.id.background).setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                // For when the screen first being pressed
                MotionEvent.ACTION_DOWN -> {
                    // If the timer is already being used, we just want tapping it to stop it
                    if(!timeractivated){
                        // The time it takes to initialize is either 0 or 2 seconds, but the hold to start will prevent accidental starting of timer
                        val time = if(settingsShared.getBoolean("Hold to Start", true)) 2000L else 0L

                        // Turning the background red
                        findViewById<ConstraintLayout>(R.id.background).isPressed = true
                        // isPressed lets the delayed callback tell whether the finger is still
                        // down. ACTION_UP clears it.
                        findViewById<ConstraintLayout>(R.id.background).setBackgroundResource(R.drawable.background_red)

                        // This is a piece of code builtin to android that lets you delay code, its used to delay the btnactivated boolean to give time for the user to stop pressing until the timer is prepared to start
                        // A check left from an earlier short press must not arm this one.
                        holdHandler.removeCallbacksAndMessages(null)
                        holdHandler.postDelayed({
                            // If the finger was lifted before the delay ran out, btnactivated
                            // stays false, and ACTION_UP only restores the white background. Even
                            // a 0 delay runs after this event returns.
                            if(findViewById<ConstraintLayout>(R.id.background).isPressed){
                                // Turning the background to green to indicate to the user that the timer is ready to start
                                findViewById<ConstraintLayout>(R.id.background).setBackgroundResource(R.drawable.background_green)

                                // The boolean that we check in the MotionEvent.ACTION_UP part
                                btnactivated = true
                            }
                        }, time)
                    }
                    else{
                        // Tapping the background will instantly stop the timer

                        // Turning the background back to normally white
                        findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.WHITE)

                        // Actually stopping the timer
                        timer.cancel()
                        // The next ACTION_UP finds btnactivated false and only resets the
                        // background.
                        timeractivated = false

                        // Recording the solve with the displayed time
                        allSessions.last().addSolve(Solve(timeUsed(findViewById<TextView>(R.id.timetxt).text.toString()), baseScramble))
                        // Saved right away because onResume reloads allSessions from the file and
                        // would drop unsaved solves.
                        beforeLeaving()

                        // Updating the upcoming scramble
                        findViewById<TextView>(R.id.scrambletxt).text = nextScramble
                        // Same order as in onCreate: read the prepared scramble before the
                        // coroutine below replaces it.
                        baseScramble = baseNextScramble

                        // Also updating the other row at the bottom
                        findViewById<TextView>(R.id.comparetxt).text = getString(R.string.timedisplay, getPB(), getLast())

                        // Coroutine in order to work on another thread to get the next upcoming scramble
                        GlobalScope.launch {
                            findNextScramble()
                        }
                    }
                }
                // For when the user lets go
                MotionEvent.ACTION_UP -> {
                    // This tells the phone that if an accessibility prompt is available just perform automatic click action instead of something better
                    view.performClick()

                    // Turning the press state back to false
                    findViewById<ConstraintLayout>(R.id.background).isPressed = false

                    // If the boolean was set to true previously from the delayed piece of code
                    if(btnactivated){
                        // Start tracking the time
                        timeractivated = true

                        // Cleared so that every start requires a new press and arming.
                        btnactivated = false

                        // Starting the countdown
                        timer.start()
                    }
                    else{
                        // If the boolean was never set to true, this means we just turn the background back to white
                        findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.WHITE)
                    }
                }
            }

            // This is so that whatever else touches the background doesn't get through
            return@setOnTouchListener true
        }
    }

    // Function to convert a time input string to listing of centiseconds
    fun timeUsed(text : String): Int{
        // Expects exactly the "mm:ss.SS" shape and returns centiseconds. For example, "01:02.34"
        // gives 1*6000 + 2*100 + 34 = 6434. Text without those digits makes parseInt throw.
        return Integer.parseInt(text.substringBefore(":"))*60*100 + Integer.parseInt(text.substringBefore(".").substringAfter(":"))*100 + Integer.parseInt(text.substringAfter("."))
    }

    // Function to generate next scramble
    fun findNextScramble() {
        // Generating a random cube state
        val cs = Tools.randomCube(Random())
        // Finding a solution for the random cube, which is used as the scramble
        val scram = Search.solution(cs, 30, 60L, false)

        // Trims every character at or below ' ' from both ends.
        var actualscram = scram.trim { it <= ' ' }

        // Keeps the plain notation before visual conversion. This is the form stored with each
        // solve.
        baseNextScramble = actualscram

        // Defaults to visual notation when the setting was never saved. The same key decides the
        // styling below.
        if(settingsShared.getBoolean("Visual Notation", true)) actualscram = convertVisual(actualscram)

        // Setting up display
        var newscramble = SpannableStringBuilder("Scramble:\n${actualscram}")

        val myTypeface = ResourcesCompat.getFont(this, R.font.cubenotation)

        // San serif font
        val typeface: Typeface = Typeface.create("san-serif", Typeface.NORMAL)
        if(settingsShared.getBoolean("Visual Notation", true)) {
            // Index 8 is the ':', so only "Scramble" gets the plain font. From index 9, the
            // newline and the moves get the notation font at 1.5x size.
            newscramble.setSpan(CustomTypefaceSpan(typeface), 0, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            newscramble.setSpan(CustomTypefaceSpan(myTypeface!!), 9, newscramble.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            newscramble.setSpan(RelativeSizeSpan(1.5f), 9, newscramble.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            val layoutParams : ConstraintLayout.LayoutParams = findViewById<TextView>(R.id.timetxt).layoutParams as ConstraintLayout.LayoutParams
            // The larger visual scramble needs the timer placed lower than the 0.5 used for plain
            // text.
            layoutParams.verticalBias = 0.6f
        }
        else{
            newscramble.setSpan(CustomTypefaceSpan(typeface), 0, newscramble.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            val layoutParams : ConstraintLayout.LayoutParams = findViewById<TextView>(R.id.timetxt).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.verticalBias = 0.5f
        }

        nextScramble = newscramble
    }

    // To return back to MainActivity
    fun goBack(view: View) {
        beforeLeaving()
        finish()
    }

    // To go check out their results
    fun goData(view: View) {
        beforeLeaving()
        val intent = Intent(this, PastSolvesActivity::class.java)
        startActivity(intent)
    }

    /**
     * Rewrites sessions.txt with the whole list each time. MODE_PRIVATE replaces the previous
     * contents rather than appending.
     */
    fun beforeLeaving(){
        // Saving session to external file

        // This is an outputstream to an external file called sessions.txt
        // The stream is labeled fileoutput
        val fileoutput = openFileOutput("sessions.txt", Context.MODE_PRIVATE)

        // Converting it to an objectoutputstream
        val objectoutput = ObjectOutputStream(fileoutput)

        // Actually writing all of the data to the file
        objectoutput.writeObject(allSessions)

        // Closing streams so android knows to finish allocating data to phone storage
        objectoutput.close()
        fileoutput.close()
    }

    // Function to get personal best
    fun getPB(): String{
        // Creating default time in centiseconds
        var pb = 999999999
        // Checking all previous sessions to find the fastest time recorded
        for(session in allSessions){
            // Relies on bestTimeIndex pointing at a valid solve whenever the session has any
            // solves.
            if(session.solves.size > 0 && session.solves.get(session.bestTimeIndex).time < pb){
                pb = session.solves.get(session.bestTimeIndex).time
            }
        }

        // Returning N/A if no solves have been recorded
        if(pb == 999999999) return "N/A"

        // Otherwise convert the personal best to minutes, seconds, centiseconds structure
        return displayformat.format(pb*10)
    }

    fun getLast(): String{
        // Just getting the time that was just recorded

        val recordedTime = findViewById<TextView>(R.id.timetxt).text

        // Called right after a solve is added, so the current solve is already the last entry. A
        // legitimate time is compared with the entry before it.
        if(timeUsed(recordedTime as String) == 0){
            // If the final time just recorded was 0 then thats the error either in actual or losing data

            if(allSessions.last().solves.size > 1){
                // If there is more than one solve then we can just take the last entry
                return allSessions.last().solves.get(allSessions.last().solves.size-1).timeString()
            }
            else{
                // Otherwise return nothing, this means that the user had 1 solve and got a 0 and should try again
                return "N/A"
            }
        }
        else{
            // Scenario for if the solve recorded was legitimate

            if(allSessions.last().solves.size == 1){
                // If that was the only solve recorded then we have nothing to compare to
                return "N/A"
            }
            else{
                // Otherwise we compare to the most recent solve before
                return allSessions.last().solves.get(allSessions.last().solves.size-2).timeString()
            }
        }
    }

    /**
     * Save before super, which finishes the activity.
     */
    override fun onBackPressed() {
        beforeLeaving()
        super.onBackPressed()
    }

    /**
     * Runs after onCreate on every start and replaces the in-memory list with the file contents.
     * On first launch, onCreate has already written the file through beforeLeaving.
     */
    override fun onResume() {
        super.onResume()

        // Getting data from external file
        val fileinput = openFileInput("sessions.txt")
        val objectinput = ObjectInputStream(fileinput)

        // Actually getting data
        val returnedData = objectinput.readObject()
        // Unchecked cast. The file holds whatever list beforeLeaving last wrote.
        allSessions = returnedData as MutableList<SolvingSession>

        // Closing stream
        objectinput.close()
        fileinput.close()
    }

    private fun convertVisual(solution: String): String{
        var seq = ""
        // For example, "U R2 F' D" becomes "N" + "GG" + "P" + "J" = "NGGPJ". The scramble is
        // already trimmed, so every element is a move.
        for(move in solution.split("\\s".toRegex()).toTypedArray()){
            // Converting the first letter of the move
            var glyph = when(move[0]){
                'U' -> "N"
                'R' -> "G"
                'L' -> "B"
                'F' -> "O"
                'B' -> "C"
                'D' -> "J"
                else -> ""
            }
            // Duplicating it if the move was multiple
            if(move.length > 1){
                // A second character of '2' doubles the letter. Any other second character is
                // treated as a prime move.
                if(move[1] == '2') {
                    glyph += glyph
                }
                else{
                    // Changing to prime version
                    glyph = when(glyph){
                        "N" -> "M"
                        "G" -> "H"
                        "B" -> "A"
                        "O" -> "P"
                        "C" -> "D"
                        "J" -> "I"
                        else -> glyph
                    }
                }
            }
            seq += glyph
        }
        return seq
    }
}
