/*
 * Runs a speedcubing timer screen: a touch on the background arms the stopwatch and starts it on
 * release, and the next touch stops it. That touch also records the time together with the
 * scramble it was timed against. Scrambles come from solving a random cube state with the
 * two-phase search. After the first one, each scramble is prepared in the background one step
 * ahead, so it can be shown the moment a solve ends. allSessions is the shared state: it is read
 * from a private file in onCreate and onResume, appended to on each solve, and written back by
 * beforeLeaving.
 */
package com.syralia.cubecompanion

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
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Random
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kociemba.twophase.Search
import org.kociemba.twophase.Tools

class TimerActivity : AppCompatActivity() {
    /**
     * Styled text of the scramble to show after the current solve; findNextScramble replaces it.
     */
    var nextScramble = SpannableStringBuilder()
    lateinit var mAdView : AdView
    lateinit var timerShared: SharedPreferences
    lateinit var settingsShared : SharedPreferences
    /**
     * baseNextScramble holds the plain move string behind nextScramble, and baseScramble holds the
     * one now on screen, which is the string stored with a solve.
     */
    var baseNextScramble = ""
    var baseScramble = ""
    /**
     * btnactivated becomes true once a press has lasted long enough, and only then does releasing
     * start the timer; timeractivated is true while the stopwatch runs, so the next touch stops
     * it.
     */
    var btnactivated = false
    var timeractivated = false
    /**
     * Formats a millisecond count as minutes, seconds and hundredths; UTC keeps the local offset
     * out, so 83450 ms prints as 01:23.45.
     */
    var displayformat = SimpleDateFormat("mm:ss.SS").apply { timeZone = TimeZone.getTimeZone("UTC") }
    var allSessions = mutableListOf<SolvingSession>()
    /**
     * Posts the delayed hold check on the main thread; it is cleared before each new press.
     */
    private val timercheck = Handler(Looper.getMainLooper())
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the action bar; the catch covers a theme that has none.
        try{supportActionBar!!.hide()}catch(e: NullPointerException){}
        setContentView(R.layout.activity_timer)
        firebaseAnalytics = Firebase.analytics
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        timerShared = getSharedPreferences("timer", Context.MODE_PRIVATE)
        settingsShared = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The first scramble is prepared synchronously so it can be shown at once, and its plain
        // string is copied before the background call below overwrites both fields with the
        // following scramble.
        findNextScramble()
        val scramtxt = findViewById<TextView>(R.id.scrambletxt)
        scramtxt.text= nextScramble
        baseScramble = baseNextScramble
        GlobalScope.launch {
            findNextScramble()
        }
        // On first run, one empty session is created and written to the file immediately, because
        // onResume, which runs after onCreate, reads the file without checking that it exists.
        if (timerShared.getBoolean("setup", true)){
            timerShared.edit().putBoolean("setup", false).apply()
            allSessions.add(SolvingSession())
           //  make first session
            val timetxt = findViewById<TextView>(R.id.timetxt)
            timetxt.text= "00:00.00"
            beforeLeaving()
            Toast.makeText(this, "Press and hold to start timer", Toast.LENGTH_LONG).show()
        }
        else{
            val fis: FileInputStream = openFileInput("sessions.txt")
            val ois = ObjectInputStream(fis)
            allSessions = ois.readObject() as MutableList<SolvingSession>
            ois.close()
            fis.close()
            // A saved list holding just one session with no solves is replaced by a new empty
            // session.
            if (allSessions.size == 1 && allSessions[0].solves.size == 0){
                allSessions = mutableListOf()
                allSessions.add(SolvingSession())
            }

        }
        findViewById<TextView>(R.id.comparetxt).text = getString(R.string.timedisplay, getPB(),getLast())
        val background = findViewById<ConstraintLayout>(R.id.background)

        background.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!timeractivated){
                        // With the hold setting on, which is the default, the press must last 2000
                        // ms before arming; otherwise the check runs with no delay.
                        val holdTime = if (settingsShared.getBoolean("Hold to Start", true)){2000L}else{
                            0L
                        }
                        // A check left from an earlier short press must not arm this one.
                        timercheck.removeCallbacksAndMessages(null)
                        findViewById<ConstraintLayout>(R.id.background).isPressed = true
                        findViewById<ConstraintLayout>(R.id.background).setBackgroundResource(R.drawable.background_red)
                        // If the background is still pressed when the delay ends, it turns green
                        // and the timer arms; a release before then has already cleared isPressed,
                        // so nothing arms.
                        timercheck.postDelayed(object : Runnable{
                            override fun run() {
                                if (findViewById<ConstraintLayout>(R.id.background).isPressed){
                                    findViewById<ConstraintLayout>(R.id.background).setBackgroundResource(R.drawable.background_green)
                                    btnactivated = true
                                }
                            }
                        }, holdTime )
                    }
                    else{
                        // A touch while the timer runs stops it, reads the elapsed time back from
                        // the displayed text, and stores that time with the scramble that was
                        // shown.
                        findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.WHITE)
                        timer.cancel()
                        timeractivated = false
                        allSessions.last().addSolve(Solve(timeUsed(findViewById<TextView>(R.id.timetxt).text.toString()), baseScramble))
                        // The text equals the label plus the plain moves only when visual notation
                        // is off, so this comparison picks the notation reported to analytics.
                        if (nextScramble.toString()=="Scramble:\n"+baseNextScramble){
                            firebaseAnalytics.logEvent("timer_solve"){
                                param("state", "Notation")
                                param("time", timeUsed(findViewById<TextView>(R.id.timetxt).text.toString()).toDouble())
                            }
                        }
                        else{
                            firebaseAnalytics.logEvent("timer_solve"){
                                param("state", "Visual")
                                param("time", timeUsed(findViewById<TextView>(R.id.timetxt).text.toString()).toDouble())
                            }
                        }
                        // Saves after each solve, then shows the prepared scramble, remembers its
                        // plain form, refreshes the comparison line and starts preparing the next
                        // scramble.
                        beforeLeaving()
                        findViewById<TextView>(R.id.scrambletxt).text=(nextScramble)
                        baseScramble = baseNextScramble
                        findViewById<TextView>(R.id.comparetxt).text = getString(R.string.timedisplay, getPB(),getLast())
                        GlobalScope.launch {
                            findNextScramble()
                        }
                    }

                }
                MotionEvent.ACTION_UP -> {
                    v.performClick()
                    findViewById<ConstraintLayout>(R.id.background).isPressed = false
                    // Release starts the timer only if armed; otherwise the background goes back
                    // to white.
                    if (btnactivated){
                        timeractivated = true
                        btnactivated = false
                        timer.start()}
                    else{
                        findViewById<ConstraintLayout>(R.id.background).setBackgroundColor(Color.WHITE)
                    }
                }
            }
            // Returning true consumes the event, so the same view keeps receiving ACTION_UP for
            // this gesture.
            true
        }
    }
    // Converts "mm:ss.SS" into hundredths of a second
    fun timeUsed(text: String):Int{
        // For example "01:23.45" gives 1*6000 + 23*100 + 45 = 8345.
        var timeused = 0
        timeused+=text.substringBefore(":").toInt()*60*100
        timeused+=text.substringBefore(".").substringAfter(":").toInt()*100
        timeused+=text.substringAfter(".").toInt()
        return timeused
    }
    /**
     * Acts as a stopwatch: it counts down from 999999999 ms, ticking every 10 ms, and the elapsed
     * time is the start value minus the milliseconds left; onFinish shows N/A if it ever runs out.
     */
    val timer = object: CountDownTimer(999999999, 10){
        override fun onTick(milisLeft: Long) {
            val timetxt = findViewById<TextView>(R.id.timetxt)
            timetxt.text = displayformat.format(999999999-(milisLeft))
        }
        override fun onFinish() {
            val timetxt = findViewById<TextView>(R.id.timetxt)
            timetxt.text = "N/A"
        }
    }

    fun findNextScramble(){
        // The two-phase search solves a random cube state with at most 30 moves and a 60-second
        // limit, without a separator, and the trimmed solution is used as the scramble.
        val randomCube = Tools.randomCube(Random())
        var prescrambletext = Search.solution(randomCube, 30, 60, false)
        prescrambletext = prescrambletext.trim { it <= ' ' }
        baseNextScramble = prescrambletext
        // With visual notation on, which is the default, the moves are turned into characters of
        // the cubenotation font.
        var scrambletext : CharSequence = "Scramble:\n"+if (settingsShared.getBoolean("Visual Notation", true)){ convertVisual(prescrambletext) }else{ prescrambletext }
        val ssb = SpannableStringBuilder(scrambletext)
        val font: Typeface? = ResourcesCompat.getFont(this, R.font.cubenotation)
        val customFont = Typeface.create("san-serif", Typeface.NORMAL)
        if (settingsShared.getBoolean("Visual Notation", true)) {
            // The label range 0 to 8 keeps a sans-serif face, and from index 9, the newline, the
            // notation font is used at 1.5 times the size; the time text also moves lower, to bias
            // .6 rather than .5.
            ssb.setSpan(
                CustomTypefaceSpan(customFont),
                0,
                8,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            ssb.setSpan(
                CustomTypefaceSpan(font!!),
                9,
                ssb.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            ssb.setSpan(RelativeSizeSpan(1.5f), 9, ssb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            val timetxt = findViewById<TextView>(R.id.timetxt)
            (timetxt.layoutParams as ConstraintLayout.LayoutParams).verticalBias = .6f
        }
        else{
            ssb.setSpan(
                CustomTypefaceSpan(customFont),
                0,
                ssb.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            val timetxt = findViewById<TextView>(R.id.timetxt)
            (timetxt.layoutParams as ConstraintLayout.LayoutParams).verticalBias = .5f
        }
        // Assigned last, so nextScramble only ever points to finished text.
        nextScramble = ssb
    }

    fun goBack(view: View) {
        // Saves the sessions before closing the screen.
        beforeLeaving()
        finish()
    }

    fun goData(view: View) {
        // Saves first, so the next screen can read the current sessions from the file.
        beforeLeaving()
        startActivity(Intent(this, PastSolvesActivity::class.java))
    }

    fun beforeLeaving():Unit{
        // Overwrites sessions.txt with the whole list on each call.
        val fos: FileOutputStream = openFileOutput("sessions.txt", MODE_PRIVATE)
        val oos = ObjectOutputStream(fos)
        oos.writeObject(allSessions)
        oos.close()
        fos.close()
    }

    fun getPB():String{
        // 999999999 marks "no solve yet". The loop keeps the smallest time among the bestTimeIndex
        // solves of non-empty sessions. Times are in hundredths, so *10 gives milliseconds: 8345
        // becomes 83450 and displays as 01:23.45.
        var bestTime = 999999999
        for (session in allSessions){
            if (session.solves.size>0){
                if (session.solves[session.bestTimeIndex].time<bestTime){
                    bestTime = session.solves[session.bestTimeIndex].time
                }
            }
        }
        return if (bestTime!= 999999999){
            displayformat.format(bestTime*10)
        }
        else{
            "N/A"
        }
    }

    fun getLast():String{
        // While the display reads zero, the newest solve is the last one. Otherwise the display
        // already shows the newest solve, so "last" means the second to last, and a single solve
        // gives N/A.
        return if (timeUsed(findViewById<TextView>(R.id.timetxt).text as String)==0){
            if (allSessions.last().solves.size>0){
                allSessions.last().solves[allSessions.last().solves.size-1].timeString()
            }
            else{
                "N/A"
            }
        } else{
            if (allSessions.last().solves.size == 1){
                "N/A"
            }
            else{
                allSessions.last().solves[allSessions.last().solves.size-2].timeString()
            }
        }
    }

    override fun onBackPressed() {
        beforeLeaving()
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the list from the file each time the screen comes to the foreground, for example
        // after returning from PastSolvesActivity, so memory matches the file.
        val fis: FileInputStream = openFileInput("sessions.txt")
        val ois = ObjectInputStream(fis)
        allSessions = ois.readObject() as MutableList<SolvingSession>
        ois.close()
        fis.close()
    }

    private fun convertVisual(solution: String): String {
        // Each whitespace-separated move is mapped by its face letter to one font character, and
        // an unknown face gives an empty string; for example "R2 U'" becomes "GG" plus "M".
        val arrayOfSolutions = solution.split(Regex("\\s")).toTypedArray()
        var returned = ""
        for (move in  arrayOfSolutions){
            var equivalent = when(move[0]){
                'R' -> "G"
                'B' -> "C"
                'L' -> "B"
                'U' -> "N"
                'D' -> "J"
                'F' -> "O"
                else -> ""
            }
            if (move.length>1){
                // A "2" doubles the character; any other suffix, such as a prime, swaps it for its
                // paired character.
                if (move[1] =='2'){
                    equivalent = equivalent+equivalent
                }
                else{
                    equivalent = if (equivalent=="B"){"A"}else if (equivalent=="C"){"D"} else if (equivalent=="G"){"H"}else if (equivalent=="J"){"I"}else if (equivalent=="N"){"M"}else if (equivalent=="O"){"P"} else{equivalent}
                }
            }
            returned+=equivalent
        }
        return returned
    }

}
