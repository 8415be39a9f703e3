/*
 * Builds the settings screen as a vertical RecyclerView. One flat list mixes section titles with
 * setting names, and SettingsAdapter receives that list, the activity and the title list.
 * PageDividerItemDecoration adds the row spacing and the section dividers.
 */
package com.example.cubeassistant

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SettingsActivity : AppCompatActivity() {
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        viewManager = LinearLayoutManager(this)
        var headers = arrayListOf("General", "Photo Solver", "Timer", "")

        // Each title in headers reappears here ahead of the names in its section, and both lists
        // end with an empty string, so the two should be edited in step.
        var settings = arrayListOf("General", "Visual Notation", "Photo Solver", "Display Front Face", "Show Learn Button", "Timer", "Hold to Start", "")
        viewAdapter = SettingsAdapter(settings, this, headers)



        findViewById<RecyclerView>(R.id.settingsRecycler).addItemDecoration(PageDividerItemDecoration(this, headers))
        // This promises that adapter changes never alter the RecyclerView's own size, which lets
        // it skip remeasuring itself when items change.
        findViewById<RecyclerView>(R.id.settingsRecycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.settingsRecycler).layoutManager = viewManager
        findViewById<RecyclerView>(R.id.settingsRecycler).adapter = viewAdapter
    }

    fun goBack(view: View){
        finish()
    }
}
