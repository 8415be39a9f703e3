/*
 * Builds the settings screen as a vertical list. One flat list mixes section headers with setting
 * names. A second list holding just the headers goes to both SettingsAdapter and
 * PageDividerItemDecoration, so that each of them can tell header rows from setting rows.
 */
package com.syralia.cubecompanion

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class SettingsActivity : AppCompatActivity() {
    lateinit var viewAdapter: RecyclerView.Adapter<*>

    lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = Firebase.analytics

        setContentView(R.layout.activity_settings)

        viewManager = LinearLayoutManager(this)

        // Every entry here must also appear in settings, including the trailing empty string.
        val headers = arrayListOf("General", "Photo Solver", "Timer", "")
        // The headers are interleaved with setting names. "Visual Notation",
        // "Display Front Face" and "Show Learn Button" are the preference keys read by
        // PhotoSolverSolution, so renaming them changes which stored value is used.
        val settings = arrayListOf("General", "Visual Notation", "Photo Solver", "Display Front Face", "Show Learn Button", "Timer", "Hold to Start", "")

        // The activity is passed in as the adapter's context.
        viewAdapter = SettingsAdapter(settings, this, headers)

        findViewById<RecyclerView>(R.id.settingsRecycler).addItemDecoration(PageDividerItemDecoration(this, headers))

        // Tells the RecyclerView that adapter changes do not change its own size.
        findViewById<RecyclerView>(R.id.settingsRecycler).setHasFixedSize(true)

        findViewById<RecyclerView>(R.id.settingsRecycler).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }

    }

    /**
     * Closes the settings screen.
     */
    fun goBack(view: View) {
        finish()
    }
}
