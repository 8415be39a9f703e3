package com.syralia.cubecompanion

import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

@Suppress("unchecked_cast")
class SolvingSession: Serializable {

    val startTime: Date
    var solves = ArrayList<Solve>()
    var bestTimeIndex = 0

    init {
        val c: Calendar = Calendar.getInstance()
        startTime = c.time
        
    }

    fun addSolve(s: Solve) {
        solves.add(s)
        // if new solve is better than previous best, update
        if (solves[bestTimeIndex].time > s.time) {
            bestTimeIndex = solves.size - 1
        }
    }

    fun removeSolve(i: Int) {
        if (i == bestTimeIndex) {
            // If the item removed is the best time of the session, the index of the new best time needs to be found
            solves.removeAt(i)
            val iterator = solves.iterator()


            // The first remaining solve seeds the search. On an empty list it is null, and the
            // index goes back to 0 as in a new session, so the next addSolve can read it.
            var best = if (iterator.hasNext()) iterator.next() else null

            if (iterator.hasNext()) {
                var bestTime = best!!.time
                do {
                    val curr = iterator.next()
                    if (bestTime > curr.time) {
                        best = curr
                        bestTime = best.time
                    }
                } while (iterator.hasNext())
            }
            bestTimeIndex = if (best == null) 0 else solves.indexOf(best)
        } else {
            // If  the item is not the current best time, there is no need to search for a new one, only the placement of the currently best time in the dataset must be found incase it was displaced
            solves.removeAt(i)
            // Removing an entry before the best shifts the best down by one.
            if (i < bestTimeIndex) {
                bestTimeIndex--
            }
        }
    }

    fun updateIndex() {
        var best = 0
        for (s in solves) {
            // Strict > keeps the earliest of equal times.
            if (solves[best].time > s.time) {
                best = solves.indexOf(s)

            }
        }
        bestTimeIndex = best
    }
}
