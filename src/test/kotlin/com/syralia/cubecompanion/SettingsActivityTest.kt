/*
 * Robolectric tests of SettingsActivity on a 400 by 1000 dp screen. The screen is tall enough that
 * each of the eight rows in its RecyclerView is laid out and its view holder can be looked up by
 * position. The tests check that a switch stores its boolean under its label in the settings
 * preferences and is read back on reopen. They also check that a rebound row takes its new
 * position's setting, and the top gap given to header rows.
 */
package com.syralia.cubecompanion

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SettingsActivityTest {
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun holdToStart(activity: SettingsActivity): Switch {
        val recycler = activity.findViewById<RecyclerView>(R.id.settingsRecycler)
        // Position 6 is the Hold to Start row, as the first test asserts from the switch's text.
        return recycler.findViewHolderForAdapterPosition(6)!!.itemView.findViewById(R.id.recyclerSwitch)
    }

    @Test
    fun switchIsStoredAndShownOnReopen() {
        val activity = open()
        val switch = holdToStart(activity)
        assertEquals("Hold to Start", switch.text.toString())
        // While unset, the switch shows on, which agrees with the default of true used below.
        assertTrue(switch.isChecked)

        switch.performClick()
        val settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertFalse(settings.getBoolean("Hold to Start", true))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("setting_changed ") && "Hold to Start" in it.msg })
        // The back button is the first child of the layout's root.
        val back = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as Button
        back.performClick()
        assertTrue(activity.isFinishing)

        assertFalse(holdToStart(open()).isChecked)
    }

    @Test
    fun reboundSwitchRowKeepsTheEarlierRowsSetting() {
        val activity = open()
        val settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
        settings.edit().putBoolean("Hold to Start", false).commit()
        // the older copy's adapter, its row for Visual Notation reused for Hold to Start
        val adapter = com.example.cubeassistant.SettingsAdapter(arrayListOf("Visual Notation", "Hold to Start"), activity, arrayListOf())
        // One holder is bound to row 0 and then rebound to row 1, as recycling does. The checks
        // below require that this leaves Visual Notation untouched and shows Hold to Start's
        // stored false.
        val row = adapter.onCreateViewHolder(FrameLayout(activity), 1)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertFalse(row.itemView.findViewById<Switch>(R.id.recyclerSwitch).isChecked)
        assertTrue(settings.getBoolean("Visual Notation", true))
    }

    @Test
    fun headerRowsGetTheWideGap() {
        val recycler = open().findViewById<RecyclerView>(R.id.settingsRecycler)
        val gaps = (0 until recycler.adapter!!.itemCount).map {
            recycler.layoutManager!!.getTopDecorationHeight(recycler.findViewHolderForAdapterPosition(it)!!.itemView)
        }
        // Rows 0, 2, 5 and 7 get the 60 gap, and the other rows get 10.
        assertEquals(listOf(60, 10, 60, 10, 10, 60, 10, 60), gaps)
    }
}
