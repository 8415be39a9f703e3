/*
 * Robolectric test that MainActivity's menu holds exactly the four labelled buttons. Each click
 * must start its screen's class and log its analytics event, and ads must be initialised only
 * once.
 */
package com.syralia.cubecompanion

import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun menuButtonsLogAndOpenTheirScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // associateBy keys the buttons by their text, so two buttons sharing a label would merge
        // into one entry and fail the key comparison.
        val buttons = (0 until menu.childCount).map { menu.getChildAt(it) as Button }.associateBy { it.text.toString() }

        val screens = linkedMapOf(
            "Timer" to ("goTimer" to TimerActivity::class.java),
            "Photo Solver" to ("goSolver" to PhotoSolverActivity::class.java),
            "Learn" to ("goLearn" to LearnActivity::class.java),
            "Settings" to ("goSettings" to SettingsActivity::class.java),
        )
        assertEquals(screens.keys, buttons.keys)
        println("MainActivity is up, its menu: ${buttons.keys}")
        for ((label, eventAndScreen) in screens) {
            buttons.getValue(label).performClick()
            assertEquals(eventAndScreen.second.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith(eventAndScreen.first + " ") })
        }
        // The count covers setup and all four clicks, so opening screens must not log a second
        // initialisation.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").count { it.msg.startsWith("initialize") })
    }
}
