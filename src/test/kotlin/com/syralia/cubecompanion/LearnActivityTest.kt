/*
 * Robolectric test of LearnActivity. It takes the screen's buttons, in layout order, as the
 * children of the content view's root layout, and clicks each one. It checks the view intents
 * started, the analytics log entries and that the third button finishes the activity.
 */
package com.syralia.cubecompanion

import android.content.Intent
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
class LearnActivityTest {
    @Test
    fun linksOpenTheirPagesAndBackCloses() {
        val activity = Robolectric.buildActivity(LearnActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val buttons = (0 until root.childCount).map { root.getChildAt(it) as Button }

        buttons[0].performClick()
        // nextStartedActivity pops the earliest intent not yet read, so reading it right after
        // each click pairs every intent with its button.
        val notation = shadowOf(activity).nextStartedActivity
        buttons[1].performClick()
        val solving = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, notation.action)
        assertEquals("https://ruwix.com/the-rubiks-cube/notation/", notation.dataString)
        assertEquals(Intent.ACTION_VIEW, solving.action)
        assertEquals("https://www.rubiks.com/en-us/how-to-solve-rubiks-cube", solving.dataString)
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.any { it.startsWith("Learn Notation ") } && events.any { it.startsWith("Learn Solving ") })

        buttons[2].performClick()
        assertTrue(activity.isFinishing)
    }
}
