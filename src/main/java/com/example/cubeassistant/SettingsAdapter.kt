/*
 * Shows a settings list in a RecyclerView where each string in data is either a header row or a
 * switch row, and a string is a header when headers contains it. getItemViewType picks the type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder passes the string to that
 * holder. Switch rows read and write a boolean in the private "settings" preferences, keyed by the
 * row's text.
 */
package com.example.cubeassistant

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SettingsAdapter(dataset: ArrayList<String>, context: Context, headersIn :ArrayList<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var data = dataset;
    val headers = headersIn;
    /**
     * Opened once here and shared by every switch row, which is why SwitchViewHolder is an inner
     * class.
     */
    var settingsShared: SharedPreferences = context.getSharedPreferences("settings",Context.MODE_PRIVATE);


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 1 gets the header layout, which covers the 0 that getItemViewType
        // returns for headers.
        if(viewType==1){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.switch_settings_recycler_element, parent, false)
            return SwitchViewHolder(view);
        }else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.text_settings_recycler_element, parent, false)
            return HeaderViewHolder(view);
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class follows from the view type at the same position, so the cast in the
        // else branch holds for type 0.
        if(holder is SwitchViewHolder){
            holder.bind(data[position]);
        }else{
            (holder as HeaderViewHolder).bind(data[position]);
        }
    }

    override fun getItemCount(): Int {
        return data.size;
    }

    // Header entries use view type 0, switch entries view type 1
    override fun getItemViewType(position: Int): Int {
        // A linear search on each call: for headers ["General"] and data ["General", "Sound"],
        // position 0 gives 0 and position 1 gives 1.
        if(headers.contains(data[position])){
            return 0;
        }else{
            return 1;
        }
    }

        /**
         * Not inner, so it holds no adapter reference and only sets the row's text.
         */
        class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(text: String) {
                itemView.findViewById<TextView>(R.id.recyclerText).text = text;
            }

        }

    inner class SwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(text: String) {
            itemView.findViewById<Switch>(R.id.recyclerSwitch).text = text;
            // The listener of the row's last binding goes first, so setting the state does not save
            // it under that binding's text. A key that was never written reads as true, so every
            // switch starts checked.
            itemView.findViewById<Switch>(R.id.recyclerSwitch).setOnCheckedChangeListener(null);
            itemView.findViewById<Switch>(R.id.recyclerSwitch).isChecked = settingsShared.getBoolean(text,true);
            itemView.findViewById<Switch>(R.id.recyclerSwitch).setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Saved with apply, which writes in the background; two switch rows with the
                    // same text share one key.
                    settingsShared.edit().putBoolean(text,buttonView!!.isChecked).apply();
                }
            })
        }
    }
}
