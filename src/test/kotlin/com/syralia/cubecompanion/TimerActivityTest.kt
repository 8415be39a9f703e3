/*
 * Robolectric tests of TimerActivity. Holding a touch on the background for two seconds arms the
 * timer, turning it from red to green. Lifting starts the timer, and the next touch stops it,
 * which saves a solve with the shown scramble to sessions.txt and brings up the prepared next
 * scramble. Time passes only as the tests advance the main looper's clock. The scramble is shown
 * as glyphs or as plain text according to the Visual Notation setting, and sessions are read back
 * by Java deserialisation.
 */
package com.syralia.cubecompanion

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.cubeassistant.TimerActivity as OlderTimerActivity
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimerActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun open(): TimerActivity {
        val activity = Robolectric.buildActivity(TimerActivity::class.java).setup().get()
        // the next scramble is prepared in the background
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 seconds until the prepared scramble differs from the shown text. The
        // loop also ends at the deadline if that never happens.
        while (activity.nextScramble.toString() == activity.text(R.id.scrambletxt) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return activity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A touch in the middle of the screen, where no button is. */
    private fun Activity.touch(action: Int) {
        val background = findViewById<View>(R.id.background)
        // Touching the background's centre makes the event land on the layout itself and not on a
        // button.
        background.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, background.width / 2f, background.height / 2f, 0))
    }

    /**
     * createdFromResId names the drawable resource the background was loaded from, which tells red
     * from green.
     */
    private fun TimerActivity.backgroundRes() = shadowOf(findViewById<View>(R.id.background).background).createdFromResId

    /**
     * as? gives null for any background that is not a ColorDrawable, so such a background counts
     * as not white.
     */
    private fun TimerActivity.backgroundIsWhite() = (findViewById<View>(R.id.background).background as? ColorDrawable)?.color == Color.WHITE

    /**
     * Moves the main looper's clock forward and runs whatever was posted within that span.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the block where the device's zone is half an hour off whole hours (India). */
    private fun inHalfHourZone(block: () -> Unit) {
        val before = android.icu.util.TimeZone.getDefault()
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone("Asia/Kolkata"))
        try { block() } finally { android.icu.util.TimeZone.setDefault(before) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun stored() = ObjectInputStream(context.openFileInput("sessions.txt")).use { it.readObject() as List<SolvingSession> }

    @Test
    fun holdReleaseRunAndTapRecordsASolve() = inHalfHourZone {
        val activity = open()
        // A first launch shows the hold hint and stores one session.
        assertEquals("Press and hold to start timer", ShadowToast.getTextOfLatestToast())
        assertEquals("00:00.00", activity.text(R.id.timetxt))
        assertEquals(1, stored().size)
        val shownScramble = activity.baseScramble
        val nextScramble = activity.nextScramble.toString()

        activity.touch(MotionEvent.ACTION_DOWN)
        assertEquals(R.drawable.background_red, activity.backgroundRes())
        advance(2000)
        // After two seconds held, the background turns green, meaning the timer is armed.
        assertEquals(R.drawable.background_green, activity.backgroundRes())
        activity.touch(MotionEvent.ACTION_UP)
        advance(3500)
        val time = activity.text(R.id.timetxt)
        // The timer ran for 3.5 seconds, so the display reads 00:03.xx. The exact hundredths
        // depend on when it last ticked.
        assertTrue(time, time.startsWith("00:03."))
        activity.touch(MotionEvent.ACTION_DOWN)
        // A touch while the timer runs stops it and records the solve.
        activity.touch(MotionEvent.ACTION_UP)

        val solves = stored().last().solves
        assertEquals(1, solves.size)
        // The stored time must equal what timeUsed gives for the text on display.
        assertEquals(activity.timeUsed(time), solves[0].time)
        assertEquals(shownScramble, solves[0].scramble)
        assertEquals(nextScramble, activity.text(R.id.scrambletxt))
        // With only one solve, the second value shown is N/A.
        assertEquals(activity.getString(R.string.timedisplay, time, "N/A"), activity.text(R.id.comparetxt))
        assertTrue(activity.backgroundIsWhite())

        val background = activity.findViewById<ConstraintLayout>(R.id.background)
        (0 until background.childCount).map { background.getChildAt(it) }.first { it is Button && it.text == "Data" }.performClick()
        assertEquals(PastSolvesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun liftBeforeTwoSecondsDoesNotArm() {
        val activity = open()
        activity.touch(MotionEvent.ACTION_DOWN)
        advance(1000)
        activity.touch(MotionEvent.ACTION_UP)
        advance(3000)
        assertTrue(activity.backgroundIsWhite())
        assertFalse(activity.btnactivated || activity.timeractivated)
        assertEquals("00:00.00", activity.text(R.id.timetxt))
    }

    @Test
    fun holdToStartOffArmsAtOnce() {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("Hold to Start", false).commit()
        val activity = open()
        activity.touch(MotionEvent.ACTION_DOWN)
        // advance(0) runs the pending posts without moving the clock. With the hold setting off,
        // the screen is already green.
        advance(0)
        assertEquals(R.drawable.background_green, activity.backgroundRes())
        activity.touch(MotionEvent.ACTION_UP)
        assertTrue(activity.timeractivated)
    }

    @Test
    fun visualScrambleHasAGlyphGroupForEveryMove() {
        val activity = open()
        val moves = activity.baseScramble.split(" ")
        val glyphs = activity.text(R.id.scrambletxt).removePrefix("Scramble:\n")
        // Each move ending in 2 adds two glyphs and every other move adds one, so R U2 F' would
        // need 4.
        assertEquals(moves.sumOf { if (it.endsWith("2")) 2L else 1L }, glyphs.length.toLong())
        assertTrue(glyphs.all { it in "ABCDGHIJMNOP" })
    }

    @Test
    fun plainScrambleWithVisualNotationOff() {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("Visual Notation", false).commit()
        val activity = open()
        assertEquals("Scramble:\n" + activity.baseScramble, activity.text(R.id.scrambletxt))
    }

    @Test
    fun secondLaunchReadsStoredSessions() {
        val session = SolvingSession()
        session.addSolve(Solve(1200, "R U"))
        session.addSolve(Solve(1500, "F D"))
        ObjectOutputStream(context.openFileOutput("sessions.txt", Context.MODE_PRIVATE)).use { it.writeObject(mutableListOf(session)) }
        // With the setup flag stored as false, the two stored solves must be loaded.
        context.getSharedPreferences("timer", Context.MODE_PRIVATE).edit().putBoolean("setup", false).commit()

        val activity = open()
        // The two values are 00:12.00 from 1200 and 00:15.00 from 1500.
        assertEquals(activity.getString(R.string.timedisplay, "00:12.00", "00:15.00"), activity.text(R.id.comparetxt))
        assertEquals(2, activity.allSessions[0].solves.size)
    }

    @Test
    fun olderCopyShowsEveryMoveAndTimesInAnyZone() = inHalfHourZone {
        val older = Robolectric.buildActivity(OlderTimerActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        // The same wait for the prepared scramble as in open, for the com.example.cubeassistant
        // screen.
        while (older.nextScramble.toString() == older.text(R.id.scrambletxt) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val glyphs = older.text(R.id.scrambletxt).removePrefix("Scramble:\n")
        // The glyph count rule is the same: a move ending in 2 counts twice.
        assertEquals(older.baseScramble.split(" ").sumOf { if (it.endsWith("2")) 2L else 1L }, glyphs.length.toLong())

        older.touch(MotionEvent.ACTION_DOWN)
        advance(2000)
        older.touch(MotionEvent.ACTION_UP)
        advance(3500)
        val time = older.text(R.id.timetxt)
        // Even in the half-hour zone, 3.5 seconds of running must read 00:03.xx.
        assertTrue(time, time.startsWith("00:03."))
    }
}
