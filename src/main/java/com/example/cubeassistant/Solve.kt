package com.example.cubeassistant

import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone

import java.io.Serializable

class Solve(timeIn: Int, scrambleIn : String): Serializable {
    var time = timeIn;
    var scramble = scrambleIn;
    var displayformat = SimpleDateFormat("mm:ss.SS").apply { timeZone = TimeZone.getTimeZone("UTC") };


    // time is kept in hundredths of a second, the formatter expects milliseconds
    fun timeString() : String{
        // For example, 1234 hundredths becomes 12340 ms, shown as 12.34 seconds.
        return displayformat.format(time*10).toString()
    }
}
