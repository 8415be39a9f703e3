/*
 * Loads saved solving sessions from a file, lets the user pick one in a dropdown, and shows that
 * session's solve times as a line graph and a list. onCreate reads the whole session list from
 * sessions.txt and fills sessionNames in step with allSessions. It then wires the spinner so each
 * selection calls updateGraph and updateList for that index. Tapping a list row opens a popup to
 * edit a solve's scramble or time or to delete it, long-pressing a dropdown row deletes a session,
 * and newSession appends one. Each of these changes is followed by beforeLeaving, which writes all
 * of allSessions back to the same file.
 */
package com.example.cubeassistant

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.jjoe64.graphview.DefaultLabelFormatter
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.LineGraphSeries
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.lang.reflect.Method

class PastSolvesActivity : AppCompatActivity() {

    /**
     * Created anew on each list row click and used by that popup's buttons and closePopup, so it
     * must be initialized before closePopup runs.
     */
    lateinit var popupWindow: PopupWindow
    /**
     * Spinner labels, kept index for index with allSessions; the spinner adapters wrap this same
     * list, so changes here show after notifyDataSetChanged or a new adapter.
     */
    var sessionNames = mutableListOf<String>()
    /**
     * Every session loaded from sessions.txt; the spinner position is the index into it, and
     * beforeLeaving writes it back whole.
     */
    lateinit var allSessions: MutableList<SolvingSession>
    var currentSession = 0
    /**
     * Formats a count of milliseconds as minutes, seconds and hundredths; UTC keeps the device's
     * time zone offset out of the result. Used for the graph's y labels.
     */
    var displayformat = SimpleDateFormat("mm:ss.SS").apply { timeZone = TimeZone.getTimeZone("UTC") }
    lateinit var listadapter: ArrayAdapter<String>

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_past_solves)

        // Expects sessions.txt to exist and to hold the serialized MutableList of SolvingSession
        // that beforeLeaving writes; the cast below is unchecked.
        var inputStream = openFileInput("sessions.txt")
        var objectIn = ObjectInputStream(inputStream)

        allSessions = objectIn.readObject() as MutableList<SolvingSession>

        for (session in allSessions) {
            // Each label drops everything from the last colon of startTime's text onward.
            sessionNames.add(session.startTime.toString().substringBeforeLast(":"))
        }

        objectIn.close()
        inputStream.close()

        // Every dropdown row gets its own click and long-click listeners, which capture that row's
        // position.
        var arrayAdapt = object: ArrayAdapter<String>(this, R.layout.spinnertext, sessionNames) {

            override fun getDropDownView(position: Int, _convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, _convertView, parent)

                // A long press asks for confirmation before deleting the session at this row.
                view.setOnLongClickListener {
                    AlertDialog.Builder(it.context)
                        .setTitle("Delete Session")
                        .setMessage("Are you sure you want to delete this session and any solves it contains?")
                        .setPositiveButton("Confirm", DialogInterface.OnClickListener { dialog, whichButton ->
                            // The last session cannot be deleted, since the screen always shows one.
                            if (allSessions.size == 1) {
                                val toast = Toast.makeText(applicationContext, "Please create a second session before deleting this one.", Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                                return@OnClickListener
                            }
                            val dropDown = findViewById<Spinner>(R.id.sessionDropDown)
                            val selected = dropDown.selectedItemPosition
                            // position is the long-pressed row, captured when its view was built;
                            // it indexes allSessions and sessionNames alike.
                            val previouslySelected = position == selected
                            // Both lists are cut at the same index so the labels stay aligned with
                            // the sessions.
                            allSessions.removeAt(position)
                            sessionNames.removeAt(position)
                            // Refreshes the spinner, whose adapter wraps sessionNames.
                            notifyDataSetChanged()
                            if (previouslySelected) {
                                // When the shown session was the one removed, the graph and list
                                // are redrawn for the new last session, which the selection below
                                // then points at.
                                updateGraph(allSessions.size - 1)
                                updateList(allSessions.size - 1)
                            }
                            // The selection follows the shown session: the last when the selected one
                            // went, one down when a session before it went.
                            dropDown.setSelection(if (previouslySelected) allSessions.size - 1 else if (position < selected) selected - 1 else selected)
                            // Persist the shorter list right away.
                            beforeLeaving()
                            // close the open dropdown by detaching the spinner's popup via reflection
                            val dropdown: Method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
                            dropdown.isAccessible = true
                            dropdown.invoke(findViewById<Spinner>(R.id.sessionDropDown))
                        })
                        .setNegativeButton("Cancel", OnCreateDeleteCancel).create().show()
                    true
                }

                // A plain tap selects this row and closes the dropdown in the same reflective way;
                // with the row's own click listener set, both steps are done here.
                view.setOnClickListener {
                    val dropDown = findViewById<Spinner>(R.id.sessionDropDown)
                    dropDown.setSelection(position)
                    val dropdown: Method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
                    dropdown.isAccessible = true
                    dropdown.invoke(findViewById<Spinner>(R.id.sessionDropDown))
                }

                return view
            }
        }

        val sessionSpinner = findViewById<Spinner>(R.id.sessionDropDown)
        sessionSpinner.adapter = arrayAdapt
        // set listener for spinner
        sessionSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            // With nothing selected, the spinner falls back to the newest session.
            override fun onNothingSelected(parent: AdapterView<*>?) {parent!!.setSelection(allSessions.size - 1)}
            // Every selection change redraws the graph and list for that session index.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateGraph(position)
                updateList(position)
            }
        }

        // Start on the newest session; the selection change reaches onItemSelected, which fills
        // the graph and list.
        sessionSpinner.setSelection(allSessions.size - 1, true)


        val solveList = findViewById<ListView>(R.id.listView)
        // index is the tapped row, which equals the solve's index because updateList adds rows in
        // the order of solves. Every lookup below re-reads the spinner's selected position to pick
        // the session.
        solveList.onItemClickListener = object: AdapterView.OnItemClickListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onItemClick(parent: AdapterView<*>?, _view: View?, index: Int, id: Long) {
                // display popup

                val layoutInflatah =
                    getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val popupView = layoutInflatah.inflate(R.layout.solve_edit_popup, null)

                val width = LinearLayout.LayoutParams.WRAP_CONTENT
                val height = LinearLayout.LayoutParams.WRAP_CONTENT
                // A new popup replaces the field on every row click, so one still showing from an
                // earlier row is closed first.
                if (::popupWindow.isInitialized) popupWindow.dismiss()
                popupWindow = PopupWindow(popupView, width, height)

                popupWindow.animationStyle = R.style.PopupAnimation
                popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this@PastSolvesActivity, R.drawable.popup_background))
                popupWindow.showAtLocation(findViewById<View>(R.id.constraintLayout), Gravity.CENTER, 0, 0)

                val timetxt = popupView.findViewById<TextView>(R.id.timetxtpop)
                timetxt.text = getString(R.string.timetextview, allSessions[findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[index].timeString())
                val scrambletxt = popupView.findViewById<TextView>(R.id.scrambletxtpop)
                scrambletxt.text = getString(R.string.scrambletextview, allSessions[findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[index].scramble)

                val editScrambleBtn = popupView.findViewById<Button>(R.id.editScrambleBtnpop)
                editScrambleBtn.setOnClickListener {
                    var scrambleAlert = AlertDialog.Builder(this@PastSolvesActivity)
                    val input = EditText(this@PastSolvesActivity)
                    input.setText(allSessions[findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[index].scramble)
                    scrambleAlert.setTitle("Edit Scramble")
                    scrambleAlert.setView(input)
                    // Confirm stores the edited text as the scramble without checking it, then
                    // closes the popup and saves. The graph and list are not redrawn because
                    // neither shows scrambles.
                    scrambleAlert.setPositiveButton("Confirm")
                    { dialog: DialogInterface, _ ->
                        allSessions[findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[index].scramble = input.text.toString()
                        popupWindow.dismiss()
                        beforeLeaving()
                    }
                    scrambleAlert.setNegativeButton("Cancel", EditScrambleCancel)

                    scrambleAlert.show()
                }

                val editTimeBtn = popupView.findViewById<Button>(R.id.editTimeBtnpop)
                editTimeBtn.setOnClickListener{
                    var timeAlert = AlertDialog.Builder(this@PastSolvesActivity)
                    val input = EditText(this@PastSolvesActivity)
                    // Prefilled with the solve's current time text.
                    input.setText(allSessions[findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[index].timeString())
                    timeAlert.setTitle("Edit Time")
                    timeAlert.setView(input)
                    timeAlert.setPositiveButton("Confirm")
                    { dialog: DialogInterface, _ ->
                        try {
                            // Input must be MM:SS.HH with exactly two characters per part; for
                            // 01:23.45, min is 01, sec is 23 and ms is 45.
                            val min = input.text.toString().substringBefore(":")
                            val sec = input.text.toString().substringBefore(".").substringAfter(":")
                            val ms = input.text.toString().substringAfter(".")
                            // A wrong length throws here, so it lands in the same catch block as a
                            // failed parse.
                            if (min.length != 2 || sec.length != 2 || ms.length != 2) { throw NullPointerException("wrong format") }
                            // The time is stored in hundredths of a second: 01:23.45 gives 1*6000
                            // + 23*100 + 45 = 8345.
                            val total = Integer.parseInt(min) * 60 * 100 + Integer.parseInt(sec) * 100 + Integer.parseInt(ms)
                            allSessions[findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[index].time = total
                            allSessions[findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].updateIndex()
                            updateGraph(findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
                            updateList(findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
                            beforeLeaving()
                        }
                        catch (e: Exception) {
                            // On any failure nothing is stored or saved; the popup is still closed
                            // below.
                            val toast = Toast.makeText(applicationContext, "Time was formatted incorrectly, please format as XX:XX.XX", Toast.LENGTH_LONG)
                            toast.setGravity(Gravity.CENTER, 0,0)
                            toast.show()
                        }

                        // Runs on success and on failure alike.
                        popupWindow.dismiss()
                    }
                    timeAlert.setNegativeButton("Cancel", EditTimeCancel)

                    timeAlert.show()
                }

                val deleteBtn = popupView.findViewById<Button>(R.id.deleteBtnpop)
                deleteBtn.setOnClickListener {
                    // The solve at the tapped row is removed, and the popup is dismissed before
                    // the list under it is rebuilt.
                    allSessions[findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].removeSolve(index)
                    popupWindow.dismiss()
                    // update graph and list
                    updateGraph(findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
                    updateList(findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
                    beforeLeaving()
                }
            }
        }
    }

    /**
     * Saves all sessions, then finishes the activity.
     */
    fun goBack(view: View) {

        beforeLeaving()
        finish()
    }

    /**
     * Adds a new, empty session and selects it.
     */
    fun newSession(view: View) {

        // An empty newest session is dropped first, so calling this twice in a row leaves one
        // empty session, not two.
        if (allSessions.last().solves.size == 0) {

            allSessions.removeAt(allSessions.size - 1)
            sessionNames.removeAt(sessionNames.size - 1)
        }

        allSessions.add(SolvingSession())
        sessionNames.add(allSessions.last().startTime.toString().substringBeforeLast(":"))

        // A fresh adapter over sessionNames, with the same row listeners as in onCreate, is built
        // and set on the spinner.
        var arrayAdapt = object: ArrayAdapter<String>(this, R.layout.spinnertext, sessionNames) {

            override fun getDropDownView(position: Int, _convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, _convertView, parent)

                view.setOnLongClickListener {
                    AlertDialog.Builder(it.context)
                        .setTitle("Delete Session")
                        .setMessage("Are you sure you want to delete this session and any solves it contains?")
                        .setPositiveButton("Confirm", DialogInterface.OnClickListener { dialog, whichButton ->
                            // The last session cannot be deleted, since the screen always shows one.
                            if (allSessions.size == 1) {
                                val toast = Toast.makeText(applicationContext, "Please create a second session before deleting this one.", Toast.LENGTH_LONG)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                                return@OnClickListener
                            }
                            val dropDown = findViewById<Spinner>(R.id.sessionDropDown)
                            val selected = dropDown.selectedItemPosition
                            val previouslySelected = position == selected
                            allSessions.removeAt(position)
                            sessionNames.removeAt(position)
                            notifyDataSetChanged()
                            if (previouslySelected) {
                                updateGraph(allSessions.size - 1)
                                updateList(allSessions.size - 1)
                            }
                            // The selection follows the shown session: the last when the selected one
                            // went, one down when a session before it went.
                            dropDown.setSelection(if (previouslySelected) allSessions.size - 1 else if (position < selected) selected - 1 else selected)
                            beforeLeaving()
                            // close the open dropdown by detaching the spinner's popup via reflection
                            val dropdown: Method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
                            dropdown.isAccessible = true
                            dropdown.invoke(findViewById<Spinner>(R.id.sessionDropDown))
                        })
                        .setNegativeButton("Cancel", NewSessionDeleteCancel).create().show()
                    true
                }

                view.setOnClickListener {
                    val dropDown = findViewById<Spinner>(R.id.sessionDropDown)
                    dropDown.setSelection(position)
                    val dropdown: Method = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
                    dropdown.isAccessible = true
                    dropdown.invoke(findViewById<Spinner>(R.id.sessionDropDown))
                }

                return view
            }
        }
        val sessionSpinner = findViewById<Spinner>(R.id.sessionDropDown)
        sessionSpinner.adapter = arrayAdapt
        // Selects the new session; the graph and list are also redrawn directly below.
        sessionSpinner.setSelection(allSessions.size - 1)

        updateGraph(allSessions.size - 1)
        updateList(allSessions.size - 1)
        beforeLeaving()
    }

    /**
     * Overwrites sessions.txt with the whole allSessions list, since MODE_PRIVATE replaces the
     * file's contents rather than appending to them. Called after every edit and when leaving, and
     * onCreate reads the same file back.
     */
    fun beforeLeaving() {

        var outputStream = openFileOutput("sessions.txt", Context.MODE_PRIVATE)
        var objectOut = ObjectOutputStream(outputStream)
        objectOut.writeObject(allSessions)
        objectOut.close()
        outputStream.close()
    }

    /**
     * Redraws the graph for one session. Each point's x is the solve's 1-based position and its y
     * is the stored time in hundredths.
     */
    fun updateGraph(sessionIndex: Int) {
        findViewById<GraphView>(R.id.graphView).removeAllSeries()
        var dataPoints = arrayListOf<DataPoint>()
        for (solve in allSessions[sessionIndex].solves) {dataPoints.add(DataPoint(allSessions[sessionIndex].solves.indexOf(solve).toDouble() + 1, solve.time.toDouble()))}
        val series = LineGraphSeries<DataPoint>(dataPoints.toTypedArray())
        findViewById<GraphView>(R.id.graphView).addSeries(series)
        val labelFormat = findViewById<GraphView>(R.id.graphView).gridLabelRenderer
        // Y labels multiply hundredths by 10 to get milliseconds before formatting, so 8345
        // becomes 83450 ms and shows as 01:23.45. X labels keep the default format.
        labelFormat.labelFormatter = object: DefaultLabelFormatter() {
            override fun formatLabel(value: Double, isValueX: Boolean): String {
                if (isValueX == true ) return super.formatLabel(value, isValueX)
                else return displayformat.format((value.toInt() * 10)).toString()
            }
        }
        series.dataPointsRadius = 10f
        series.isDrawDataPoints = true
        // An empty session skips manual bounds because maxBy and minBy throw on an empty list.
        if (allSessions[sessionIndex].solves.size > 0) {
            // y value is solve time, x value is solve number
            findViewById<GraphView>(R.id.graphView).viewport.isXAxisBoundsManual = true
            findViewById<GraphView>(R.id.graphView).viewport.isYAxisBoundsManual = true
            // The y bounds add a third of the time spread on each side: times from 800 to 1100
            // give a range of 300, so the axis runs from 700 to 1200.
            val yRange = allSessions[sessionIndex].solves.maxBy { it.time }
                .time.toDouble() - allSessions[sessionIndex].solves.minBy { it.time }.time
            // The x axis runs from solve 1 to the last solve.
            findViewById<GraphView>(R.id.graphView).viewport.setMaxX(allSessions[sessionIndex].solves.size.toDouble())
            findViewById<GraphView>(R.id.graphView).viewport.setMinX(1.0)
            findViewById<GraphView>(R.id.graphView).viewport.setMinY(allSessions[sessionIndex].solves.minBy { it.time }
                .time.toDouble() - (yRange / 3))
            findViewById<GraphView>(R.id.graphView).viewport.setMaxY(allSessions[sessionIndex].solves.maxBy { it.time }
                .time.toDouble() + (yRange / 3))
        }
    }
    /**
     * Shared do-nothing listeners for the Cancel buttons; the dialog still closes when a button is
     * pressed.
     */
    private object EditScrambleCancel: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // do nothing
        }
    }
    private object EditTimeCancel: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // do nothing
        }
    }
    private object OnCreateDeleteCancel: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // do nothing
        }
    }
    private object NewSessionDeleteCancel: DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface, which: Int) {
            // do nothing
        }
    }

    /**
     * Rebuilds the list with one timeString row per solve in session order, so row positions match
     * the solve indexes used by the row click handler.
     */
    fun updateList(sessionIndex: Int) {

        var solvesAsString = arrayListOf<String>()
        for (solve in allSessions[sessionIndex].solves) {
            solvesAsString.add(solve.timeString())
        }

        val adapter: ArrayAdapter<String> = ArrayAdapter<String>(
            this, R.layout.listview_textview, R.id.textview, solvesAsString
        )
        // Assign adapter to ListView
        val listView = findViewById<ListView>(R.id.listView)
        listView.setAdapter(adapter)
    }

    /**
     * Dismisses the popup from the last row click; popupWindow must already be set.
     */
    fun closePopup(view: View) {

        popupWindow.dismiss()
    }

    /**
     * Saves before the default back handling leaves the screen.
     */
    override fun onBackPressed() {
        beforeLeaving()

        super.onBackPressed()


    }
}
