/*
 * Shows a list of strings as settings rows: entries also found in headers become text headers, and
 * all others become switches backed by the private "settings" SharedPreferences file.
 * getItemViewType picks the row type for each position, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder binds whichever holder class it gets. Each switch reads and writes
 * a boolean keyed by its own label and logs a Firebase Analytics event when it changes. The
 * preferences and analytics handles are set once in init and shared by every switch row.
 */
package com.syralia.cubecompanion

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

@Suppress("unchecked_cast")
class SettingsAdapter(dataset : ArrayList<String>, context: Context, headersIn: ArrayList<String>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val headers = headersIn
    /**
     * Both the rows and their order come from this list, and a label that appears twice shares one
     * stored value.
     */
    var data = dataset

    var settingsShared: SharedPreferences
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    init {
        // Each switch's label doubles as its key in this file.
        settingsShared = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        firebaseAnalytics = Firebase.analytics
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 1 is a switch; any other value, including the 0 that getItemViewType returns for
        // headers, gets a header row.
        if (viewType==1){
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.switch_settings_recycler_element, parent, false)
            return SwitchViewHolder(view)
        }
        else{
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.text_settings_recycler_element, parent, false)
            return HeaderViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SwitchViewHolder){
            holder.bind(data[position])
        }
        else{
            holder as HeaderViewHolder
            holder.bind(data[position])
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        // A string that is in both lists is shown as a header, never as a switch.
        return if (headers.contains(data[position]))
        {
            0
        } else
        {
            1
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(text : String) {
            itemView.findViewById<TextView>(R.id.recyclerText).text = text
        }
    }

    /**
     * Inner so the listener can reach the adapter's preferences and analytics fields.
     */
    inner class SwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(text : String) {
            itemView.findViewById<Switch>(R.id.recyclerSwitch).text = text
            // The listener of the row's last binding goes first, so setting the state does not save
            // it under that binding's label. A setting never saved reads as on (default true).
            itemView.findViewById<Switch>(R.id.recyclerSwitch).setOnCheckedChangeListener(null)
            itemView.findViewById<Switch>(R.id.recyclerSwitch).isChecked = settingsShared.getBoolean(text, true)
            itemView.findViewById<Switch>(R.id.recyclerSwitch).setOnCheckedChangeListener { button, _ ->
                settingsShared.edit().putBoolean(text, button.isChecked).apply()
                firebaseAnalytics.logEvent("setting_changed"){
                    param("setting", text)
                    param("state", button.isChecked.toString())
                }
            }
        }
    }

}
