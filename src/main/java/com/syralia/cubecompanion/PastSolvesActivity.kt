/*
 * Shows the stored cube-solving sessions one at a time: a spinner picks the session, a GraphView
 * plots its solve times in order and a ListView lists them. The full list of SolvingSession
 * objects is read by Java deserialization from the private file sessions.txt in onCreate. It is
 * held in allSessions and changed in place by the spinner's delete action and by the row popup's
 * edit and delete actions. beforeLeaving writes it back whole after each change and on leaving.
 * sessionNames runs parallel to allSessions, so both must gain and lose entries at the same index,
 * and updateGraph and updateList redraw for a session index after any change to the session shown.
 */
package com.syralia.cubecompanion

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

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.jjoe64.graphview.DefaultLabelFormatter
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.LineGraphSeries

import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class PastSolvesActivity : AppCompatActivity() {
    /**
     * Spinner labels, one per session at the same index as in allSessions; the dropdown adapter
     * wraps this list, so it has to change together with allSessions.
     */
    var sessionNames = mutableListOf<String>()
    lateinit var listadapter : ArrayAdapter<String>
    lateinit var allSessions : MutableList<SolvingSession>
    var currentSession : Int = 0
    lateinit var popupWindow : PopupWindow
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Turns milliseconds into minutes, seconds and hundredths; the UTC zone keeps any local offset
     * out, so 83450 ms shows as 01:23.45.
     */
    var displayformat = SimpleDateFormat("mm:ss.SS").apply { timeZone = TimeZone.getTimeZone("UTC") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_past_solves)
        firebaseAnalytics = Firebase.analytics
        //loads sessions
        val file = openFileInput("sessions.txt")
        val oisFiles = ObjectInputStream(file)
        allSessions = oisFiles.readObject() as MutableList<SolvingSession>
        //creates session names for spinner(dropdown)
        for (session in allSessions){
            // Each label is the start time's string up to, but not including, its last colon.
            sessionNames.add(session.startTime.toString().substringBeforeLast(":"))
        }
        //closes the file streams
        oisFiles.close()
        file.close()
        // Dropdown rows get their own listeners, so a long press asks to delete that session and a
        // tap selects it and closes the list.
        val arrayAdapt = object : ArrayAdapter<String>(this,
            R.layout.spinnertext, sessionNames
        ){
            //long click deletes a session, click selects it
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent)
                view.setOnLongClickListener {
                    val builder = AlertDialog.Builder(it.context)
                        .setTitle("Delete Session")
                        .setMessage("Are you sure you want to delete this session and any solves it contains?")
                        .setPositiveButton("Confirm",{dialog, which ->
                            if(allSessions.size>1){
                                // Read before removal, because removing an earlier session shifts
                                // the selected index down by one.
                                val selected = findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition
                                val itemselected = position == selected
                                // Both lists are cut at the same index to stay aligned;
                                // notifyDataSetChanged makes the spinner pick up the shorter label
                                // list.
                                allSessions.removeAt(position)
                                sessionNames.removeAt(position)
                                notifyDataSetChanged()
                                // Graph and list are redrawn here only when the shown session
                                // itself was deleted, and then with the newest session.
                                if (itemselected) {
                                    updateGraph(allSessions.size - 1)
                                    updateList(allSessions.size - 1)
                                }
                                // The selection follows the shown session: the newest when the selected one
                                // went, one down when a session before it went.
                                findViewById<Spinner>(R.id.sessionDropDown).setSelection(if (itemselected) allSessions.size - 1 else if (position < selected) selected - 1 else selected)
                                // Example: with four sessions and index 2 selected, deleting index
                                // 0 leaves three and selects index 1, the same session. The
                                // shortened list is saved at once.
                                beforeLeaving()
                                // Calling the Spinner's non-public onDetachedFromWindow through
                                // reflection dismisses the dropdown popup that is still showing.
                                val m = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
                                m.isAccessible = true
                                m.invoke(findViewById<Spinner>(R.id.sessionDropDown))
                            }else{
                                // The dialog refuses to delete the only session, so this path
                                // never leaves allSessions empty.
                                val toast = Toast.makeText(
                                    this@PastSolvesActivity.applicationContext,
                                    "Please create a second session before deleting this one.",
                                    Toast.LENGTH_LONG
                                )
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                            }
                        })
                        .setNegativeButton("Cancel",{dialog, which ->
                        })
                        .create()
                    builder.show()
                    // Returning true consumes the long press so the row's click listener does not
                    // also fire.
                    true
                }
                view.setOnClickListener {
                    // Replaces the row's default selection handling; setSelection leads to the
                    // item-selected listener's redraw, and the reflection call below closes the
                    // dropdown.
                    findViewById<Spinner>(R.id.sessionDropDown).setSelection(position)
                    val m = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
                    m.isAccessible = true
                    m.invoke(findViewById<Spinner>(R.id.sessionDropDown))
                }
                return view

            }
            }

        findViewById<Spinner>(R.id.sessionDropDown).adapter = arrayAdapt
        findViewById<Spinner>(R.id.sessionDropDown).onItemSelectedListener = object :AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // With nothing selected, the spinner falls back to the newest session.
                parent!!.setSelection(allSessions.size-1)
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Every selection redraws graph and list for the chosen session index.
                updateGraph(position)
                updateList(position)
            }
        }
        // Opens on the newest session; the selection listener then draws its graph and list.
        findViewById<Spinner>(R.id.sessionDropDown).setSelection(allSessions.size-1,true)

        // Tapping a row opens a popup for that solve; position is the solve's index within the
        // selected session, which each action below looks up again through the spinner.
        findViewById<ListView>(R.id.listView).onItemClickListener = AdapterView.OnItemClickListener{
                parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = inflater.inflate(R.layout.solve_edit_popup, null)

            // Specify the length and width through constants
            val width = LinearLayout.LayoutParams.WRAP_CONTENT
            val height = LinearLayout.LayoutParams.WRAP_CONTENT

            // Create a new popup window, closing one still showing from an earlier row
            if (::popupWindow.isInitialized) popupWindow.dismiss()
            popupWindow = PopupWindow(popupView, width, height)
            popupWindow.animationStyle = R.style.PopupAnimation

            //gives the popup window a background
            popupWindow.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.popup_background
                )
            )

            // Show the popup window
            popupWindow.showAtLocation(findViewById<View>(R.id.constraintLayout), Gravity.CENTER, 0, 0)
            // Fills the popup with the solve's formatted time and its scramble through string
            // resources.
            popupView.findViewById<TextView>(R.id.timetxtpop).text = getString(R.string.timetextview, allSessions[this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[position].timeString())
            popupView.findViewById<TextView>(R.id.scrambletxtpop).text = getString(R.string.scrambletextview, allSessions[this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[position].scramble)
            // Edits the scramble in a dialog prefilled with the current text; on confirm the text
            // is stored as typed, the popup closes and the sessions are saved.
            popupView.findViewById<Button>(R.id.editScrambleBtnpop).setOnClickListener{ view ->
                val builder = AlertDialog.Builder(this)
                val input = EditText(this)
                input.setText(allSessions[this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[position].scramble)
                builder.setTitle("Edit Scramble")
                builder.setView(input)
                builder.setPositiveButton("Confirm",  DialogInterface.OnClickListener { dialog, which ->
                    allSessions[this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[position].scramble = input.text.toString()
                    popupWindow.dismiss()
                    beforeLeaving()
                })
                builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                })
                builder.show()
            }

            popupView.findViewById<Button>(R.id.editTimeBtnpop).setOnClickListener{ view ->
                val builder = AlertDialog.Builder(this)
                val input = EditText(this)
                input.setText(allSessions[this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[position].timeString())
                builder.setTitle("Edit Time")
                builder.setView(input)
                builder.setPositiveButton("Confirm",  DialogInterface.OnClickListener { dialog, which ->
                    try {
                        // Splits text such as 01:23.45 into min 01, sec 23 and hundredths 45; each
                        // part must be exactly two characters.
                        val min = input.text.toString().substringBefore(":")
                        val sec = input.text.toString().substringBefore(".").substringAfter(":")
                        val msec = input.text.toString().substringAfter(".")
                        // A wrong length throws, and the catch below turns that into the format
                        // message; a part that is not a number makes toInt throw into the same
                        // catch.
                        if(min.length !=2 || sec.length != 2 || msec.length !=2)throw NullPointerException("wrong format")
                        // Times are held in hundredths of a second: 01:23.45 gives 1*6000 + 23*100
                        // + 45 = 8345.
                        var timeintmsec = 0
                        timeintmsec += min.toInt()*60*100
                        timeintmsec += sec.toInt()*100
                        timeintmsec += msec.toInt()
                        allSessions[this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].solves[position].time = timeintmsec
                        // Once the new time is stored, the session's updateIndex runs before the
                        // graph and list are redrawn and the sessions saved.
                        allSessions[this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].updateIndex()
                        updateGraph(this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
                        updateList(this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
                        beforeLeaving()
                    }catch (e: Exception){
                        val toast = Toast.makeText(
                            this.applicationContext,
                            "Time was formatted incorrectly, please format as XX:XX.XX",
                            Toast.LENGTH_LONG
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                    // The popup closes whether the edit was stored or rejected.
                    popupWindow.dismiss()
                })
                builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                })
                builder.show()
            }
            popupView.findViewById<Button>(R.id.deleteBtnpop).setOnClickListener{
                // Removes the solve from the selected session, then redraws and saves, so list
                // positions are rebuilt before the next row tap uses them.
                allSessions[this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition].removeSolve(position)
                popupWindow.dismiss()
                updateGraph(this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
                updateList(this.findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition)
                beforeLeaving()
            }
        }
    }
    fun goBack(view : View){
        // Saves before finishing so the last changes reach sessions.txt.
        beforeLeaving()
        finish()
    }
    /**
     * Logs to analytics how many solves the newest session had, then adds an empty session with
     * its label and shows it.
     */
    fun newSession(view : View){
        val params = ParametersBuilder()
        // allSessions.last() needs a non-empty list; the delete dialog never removes the only
        // session.
        params.param("previous_size", allSessions.last().solves.size.toDouble())
        firebaseAnalytics.logEvent("new_session",params.bundle)
        allSessions.add(SolvingSession())
        sessionNames.add(allSessions.last().startTime.toString().substringBeforeLast(":"))
        // A fresh adapter with the same long-press delete and tap-select rows as in onCreate is
        // bound over the grown sessionNames.
        val arrayAdapt = object : ArrayAdapter<String>(this,
            R.layout.spinnertext, sessionNames
        ){
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent)
                view.setOnLongClickListener {
                    val builder = AlertDialog.Builder(it.context)
                        .setTitle("Delete Session")
                        .setMessage("Are you sure you want to delete this session and any solves it contains?")
                        .setPositiveButton("Confirm",{dialog, which ->
                            if(allSessions.size>1){
                                val selected = findViewById<Spinner>(R.id.sessionDropDown).selectedItemPosition
                                val itemselected = position == selected
                                allSessions.removeAt(position)
                                sessionNames.removeAt(position)
                                notifyDataSetChanged()
                                if (itemselected) {
                                    updateGraph(allSessions.size - 1)
                                    updateList(allSessions.size - 1)
                                }
                                // The selection follows the shown session: the newest when the selected one
                                // went, one down when a session before it went.
                                findViewById<Spinner>(R.id.sessionDropDown).setSelection(if (itemselected) allSessions.size - 1 else if (position < selected) selected - 1 else selected)
                                beforeLeaving()
                                val m = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
                                m.isAccessible = true
                                m.invoke(findViewById<Spinner>(R.id.sessionDropDown))
                            }else{
                                val toast = Toast.makeText(
                                    this@PastSolvesActivity.applicationContext,
                                    "Please create a second session before deleting this one.",
                                    Toast.LENGTH_LONG
                                )
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                            }                        })
                        .setNegativeButton("Cancel",{dialog, which ->
                        })
                        .create()
                    builder.show()
                    true
                }
                view.setOnClickListener {
                    findViewById<Spinner>(R.id.sessionDropDown).setSelection(position)
                    val m = Spinner::class.java.getDeclaredMethod("onDetachedFromWindow")
                    m.isAccessible = true
                    m.invoke(findViewById<Spinner>(R.id.sessionDropDown))
                }
                return view

            }
        }
        findViewById<Spinner>(R.id.sessionDropDown).adapter = arrayAdapt
        // Selects and draws the new session, then saves the list that now includes it.
        findViewById<Spinner>(R.id.sessionDropDown).setSelection(allSessions.size-1)
        updateGraph(allSessions.size-1)
        updateList(allSessions.size - 1)
        beforeLeaving()
    }
    internal fun beforeLeaving(){
        // Serializes the whole allSessions list into sessions.txt; MODE_PRIVATE replaces the
        // earlier contents, so after each call the file matches memory. SolvingSession and
        // everything it holds must be Serializable for writeObject to succeed.
        val file = openFileOutput("sessions.txt", MODE_PRIVATE)
        val oos = ObjectOutputStream(file)
        oos.writeObject(allSessions)
        oos.close()
        file.close()
    }

    /**
     * Rebuilds the graph for session i: x is the solve's 1-based position and y its time in
     * hundredths, with y labels formatted through displayformat.
     */
    fun updateGraph(i : Int){
        findViewById<GraphView>(R.id.graphView).removeAllSeries()
        val data = java.util.ArrayList<DataPoint>()
        for (solve in allSessions[i].solves) {
            data.add(
                DataPoint(
                    allSessions[i].solves.indexOf(solve).toDouble()+1,
                    solve.time.toDouble()
                )
            )
        }
        val series = LineGraphSeries(data.toTypedArray())
        findViewById<GraphView>(R.id.graphView).addSeries(series)
        findViewById<GraphView>(R.id.graphView).gridLabelRenderer.labelFormatter = object :
            DefaultLabelFormatter() {
            override fun formatLabel(value: Double, isValueX: Boolean): String {
                return if (isValueX) {
                    super.formatLabel(value, isValueX)
                } else {
                    // Y values are hundredths, so multiplying by 10 gives milliseconds: 8345
                    // becomes 83450 and shows as 01:23.45.
                    displayformat.format(value.toInt() * 10).toString()
                }
            }
        }
        // Draws each solve as a visible point of radius 10 on the line.
        series.dataPointsRadius = 10f
        series.isDrawDataPoints = true
        // For an empty session, no bounds are set and the viewport keeps its previous axis
        // settings. The non-empty check also keeps maxBy/minBy below from throwing.
        if (allSessions[i].solves.size > 0) {
            findViewById<GraphView>(R.id.graphView).viewport.isXAxisBoundsManual = true
            findViewById<GraphView>(R.id.graphView).viewport.isYAxisBoundsManual = true
            // The y range is padded by a third of the spread on both sides: times from 1000 to
            // 1600 give bounds 800 to 1800, while x spans 1 to the solve count.
            val differenceY = (allSessions[i].solves.maxBy { it.time }
                .time - allSessions[i].solves.minBy { it.time }
                .time).toDouble()
            findViewById<GraphView>(R.id.graphView).viewport.setMaxX(allSessions[i].solves.size
                .toDouble()
            )
            findViewById<GraphView>(R.id.graphView).viewport.setMinX(1.0)
            findViewById<GraphView>(R.id.graphView).viewport.setMinY(
                allSessions[i].solves.minBy
                { it.time }
                    .time - differenceY / 3
            )
            findViewById<GraphView>(R.id.graphView).viewport.setMaxY(
                allSessions[i].solves.maxBy
                { it.time }
                    .time + differenceY / 3
            )
        }
    }

    /**
     * Rebuilds the list for session i from each solve's timeString in order, so row positions
     * equal solve indices, which the row click handler relies on.
     */
    fun updateList(i : Int){
        val solveList = java.util.ArrayList<String>()
        for (solve in allSessions[i].solves){
            solveList.add(solve.timeString())
        }
        val adapter: ArrayAdapter<String> = ArrayAdapter(this,R.layout.listview_textview,R.id.textview,solveList)
        findViewById<ListView>(R.id.listView).adapter = adapter
    }
    fun closePopup(view: View){
        // Dismisses the row popup; popupWindow is assigned only once a list row has been tapped.
        popupWindow.dismiss()
    }

    override fun onBackPressed() {
        // Saves before the default back handling finishes the activity.
        beforeLeaving()
        super.onBackPressed()
    }
}
