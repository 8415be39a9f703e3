/*
 * Stores one solve's time and scramble and formats the time as minutes, seconds and hundredths.
 */
package com.syralia.cubecompanion

import android.annotation.SuppressLint
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone

import java.io.Serializable

class Solve(time: Int, scramble: String): Serializable {

    var time = time
    var scramble = scramble
    @SuppressLint("SimpleDateFormat")
    var displayformat = SimpleDateFormat("mm:ss.SS").apply { timeZone = TimeZone.getTimeZone("UTC") }

    fun timeString(): String {
        // Time is in hundredths: 1234 becomes 12340 ms, shown as 00:12.34.
        return displayformat.format(time * 10).toString()
    }
}
