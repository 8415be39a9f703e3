/*
 * Robolectric tests of PastSolvesActivity and SolvingSession. Each test serialises a list of
 * sessions into sessions.txt before building the activity, so that setup finds them. It then
 * drives the activity through list rows, the row popup, alert dialogs and the session dropdown,
 * and reads the file back to check what was saved. Helpers read the shown rows from the ListView
 * adapter and confirm the latest dialog, idling the main looper so that work posted by a click has
 * run before assertions.
 */
package com.syralia.cubecompanion

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.example.cubeassistant.PastSolvesActivity as OlderPastSolvesActivity
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PastSolvesActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Solve i gets scramble "R U" plus i, so the first two are "R U0" and "R U1". Times are
     * hundredths of a second: 1200 shows as 00:12.00.
     */
    private fun session(vararg times: Int) = SolvingSession().apply { times.forEachIndexed { i, time -> addSolve(Solve(time, "R U$i")) } }

    private fun open(vararg times: Int) = openSessions(session(*times))

    private fun openSessions(vararg sessions: SolvingSession): PastSolvesActivity {
        // The whole file is replaced, so nothing from an earlier test leaks in.
        ObjectOutputStream(context.openFileOutput("sessions.txt", Context.MODE_PRIVATE)).use { it.writeObject(sessions.toMutableList()) }
        return Robolectric.buildActivity(PastSolvesActivity::class.java).setup().get()
    }

    /** Runs the block where the device's zone is half an hour off whole hours (India). */
    private fun <T> inHalfHourZone(block: () -> T): T {
        // The zone is restored in finally, so later tests run in the usual zone even when the
        // block throws.
        val before = android.icu.util.TimeZone.getDefault()
        android.icu.util.TimeZone.setDefault(android.icu.util.TimeZone.getTimeZone("Asia/Kolkata"))
        try { return block() } finally { android.icu.util.TimeZone.setDefault(before) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun stored() = ObjectInputStream(context.openFileInput("sessions.txt")).use { it.readObject() as List<SolvingSession> }

    private fun Activity.listed(): List<String> {
        val adapter = findViewById<ListView>(R.id.listView).adapter
        return (0 until adapter.count).map { adapter.getItem(it) as String }
    }

    private fun PastSolvesActivity.pickRow(row: Int): View {
        val list = findViewById<ListView>(R.id.listView)
        // performItemClick needs the row's view, so one is built from the adapter. The click opens
        // the popup whose content view is returned.
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        return popupWindow.contentView
    }

    private fun PastSolvesActivity.button(text: String): Button {
        val root = findViewById<ViewGroup>(R.id.constraintLayout)
        // Only direct children of the root layout are searched, and first throws if no button has
        // that text.
        return (0 until root.childCount).map { root.getChildAt(it) }.first { it is Button && it.text == text } as Button
    }

    private fun confirm(text: String? = null) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's custom view is cast to EditText and filled before the positive button is
        // pressed.
        if (text != null) (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Long-press a session in the open dropdown and confirm. */
    private fun Activity.deleteSession(position: Int) {
        val spinner = findViewById<Spinner>(R.id.sessionDropDown)
        // getDropDownView builds one row of the dropdown. A long click on it asks for deletion,
        // which confirm accepts.
        spinner.adapter.getDropDownView(position, null, spinner).performLongClick()
        confirm()
    }

    @Test
    fun editScrambleAndTimeOfASolve() {
        // The rows are built in the half-hour zone, yet 1200 must still read 00:12.00, with no
        // offset added.
        val activity = inHalfHourZone { open(1200, 1500) }
        assertEquals(listOf("00:12.00", "00:15.00"), activity.listed())

        var popup = activity.pickRow(1)
        assertEquals(activity.getString(R.string.timetextview, "00:15.00"), popup.findViewById<TextView>(R.id.timetxtpop).text.toString())
        assertEquals(activity.getString(R.string.scrambletextview, "R U1"), popup.findViewById<TextView>(R.id.scrambletxtpop).text.toString())
        popup.findViewById<Button>(R.id.editScrambleBtnpop).performClick()
        confirm("F2 B2")
        // Session 0 is the only one, and solve 1 is the row that was picked.
        assertEquals("F2 B2", stored()[0].solves[1].scramble)

        popup = activity.pickRow(1)
        popup.findViewById<Button>(R.id.editTimeBtnpop).performClick()
        confirm("00:09.50")
        assertEquals(listOf("00:12.00", "00:09.50"), activity.listed())
        // 00:09.50 is stored as 950. Being below 1200, it becomes the best, at index 1.
        assertEquals(950, stored()[0].solves[1].time)
        assertEquals(1, stored()[0].bestTimeIndex)

        activity.pickRow(0)
        (activity.popupWindow.contentView as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        assertFalse(activity.popupWindow.isShowing)
    }

    @Test
    fun badlyFormattedTimeIsRefused() {
        val activity = open(1200)
        activity.pickRow(0).findViewById<Button>(R.id.editTimeBtnpop).performClick()
        // Only the XX:XX.XX form is accepted. 1:23.45 has a single minute digit, so the time stays
        // 1200.
        confirm("1:23.45")
        assertEquals("Time was formatted incorrectly, please format as XX:XX.XX", ShadowToast.getTextOfLatestToast())
        assertEquals(1200, stored()[0].solves[0].time)
    }

    @Test
    fun deletingTheBestSolveMovesTheBestToTheNextFastest() {
        val activity = open(1500, 1000, 1300)
        // Row 1 holds the best, 1000. Once it is gone, the rows are 1500 and 1300, and the best
        // index moves to 1300 at index 1.
        activity.pickRow(1).findViewById<Button>(R.id.deleteBtnpop).performClick()
        assertEquals(listOf("00:15.00", "00:13.00"), activity.listed())
        assertEquals(1, stored()[0].bestTimeIndex)
    }

    @Test
    fun bestIndexFollowsRemovals() {
        val session = SolvingSession()
        listOf(1500, 1000, 1300).forEach { session.addSolve(Solve(it, "")) }
        // Removing 1500 at index 0 shifts the best, 1000, from index 1 down to 0.
        session.removeSolve(0)
        assertEquals(0, session.bestTimeIndex)
        // Removing 1300, now at index 1, leaves the best at 0. The next removal empties the
        // session.
        session.removeSolve(1)
        assertEquals(0, session.bestTimeIndex)
        session.removeSolve(0)
        // an emptied session takes the next solve, which is then its best
        session.addSolve(Solve(2000, ""))
        assertEquals(2000, session.solves[session.bestTimeIndex].time)

        // the older copy of the class
        val older = com.example.cubeassistant.SolvingSession()
        listOf(1500, 1000, 1300).forEach { older.addSolve(com.example.cubeassistant.Solve(it, "")) }
        older.removeSolve(0)
        assertEquals(0, older.bestTimeIndex)
        older.removeSolve(0)
        older.removeSolve(0)
        older.addSolve(com.example.cubeassistant.Solve(2000, ""))
        assertEquals(2000, older.solves[older.bestTimeIndex].time)
    }

    @Test
    fun newSessionIsAddedSelectedAndSaved() {
        val activity = open(1200)
        // The new session is appended as the second stored entry and selected, so its empty list
        // is shown.
        activity.button("New Session").performClick()
        assertEquals(2, stored().size)
        assertEquals(1, activity.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
        assertEquals(emptyList<String>(), activity.listed())
    }

    @Test
    fun deletingASessionKeepsTheShownSessionSelected() {
        val activity = openSessions(session(1200), session(1500, 1600), session(900))
        val spinner = activity.findViewById<Spinner>(R.id.sessionDropDown)
        // Session 2, holding 900, is shown. Removing session 0 shifts it to position 1, and its
        // row stays listed.
        activity.deleteSession(0)  // before the shown, newest one
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals(listOf("00:09.00"), activity.listed())
        activity.pickRow(0).findViewById<Button>(R.id.deleteBtnpop).performClick()
        // After the 900 solve is deleted, the two sessions left hold two solves and none.
        assertEquals(listOf(2, 0), stored().map { it.solves.size })

        // Only the 1500/1600 session is left, so it is shown at position 0.
        activity.deleteSession(1)  // the shown one: the newest left is shown
        assertEquals(0, spinner.selectedItemPosition)
        assertEquals(listOf("00:15.00", "00:16.00"), activity.listed())
    }

    @Test
    fun olderCopyKeepsTheShownSessionAndItsLastOne() {
        val sessions = listOf(1200, 900).map { com.example.cubeassistant.SolvingSession().apply { addSolve(com.example.cubeassistant.Solve(it, "R")) } }
        ObjectOutputStream(context.openFileOutput("sessions.txt", Context.MODE_PRIVATE)).use { it.writeObject(sessions.toMutableList()) }
        val older = inHalfHourZone { Robolectric.buildActivity(OlderPastSolvesActivity::class.java).setup().get() }
        // Of the two com.example.cubeassistant sessions, the one holding 900 is shown. Deleting
        // session 0 moves it to position 0.
        older.deleteSession(0)  // before the shown, newest one
        assertEquals(0, older.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
        assertEquals(listOf("00:09.00"), older.listed())

        older.deleteSession(0)  // the only one left
        // With a single session left, deletion is refused with a toast and the file still holds
        // one session.
        assertEquals("Please create a second session before deleting this one.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, stored().size)
    }

    @Test
    fun onlyTheLastSessionCannotBeDeleted() {
        val activity = open(1200)
        activity.deleteSession(0)
        assertEquals("Please create a second session before deleting this one.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, stored().size)

        activity.button("New Session").performClick()
        // With two sessions, deleting the first, which held 1200, leaves only the new, empty
        // session.
        activity.deleteSession(0)
        assertEquals(1, stored().size)
        assertEquals(0, stored()[0].solves.size)
    }
}
