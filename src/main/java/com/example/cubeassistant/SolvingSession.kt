package com.example.cubeassistant

import java.io.Serializable
import java.util.Calendar
import java.util.Date

class SolvingSession: Serializable {
    var solves = ArrayList<Solve>();
    var bestTimeIndex = 0;
    val startTime: Date = Calendar.getInstance().time;

    fun addSolve(s:Solve){
        solves.add(s);
        // The first solve is compared with itself; strict > keeps the earlier solve on a tie.
        if(solves[bestTimeIndex].time > s.time){
            bestTimeIndex = solves.count()-1;
        }
    }

    fun removeSolve(i:Int){
        if(i == bestTimeIndex){
            solves.removeAt(i);
            // Removing the only solve leaves minByOrNull null, and the index goes back to 0 as in a
            // new session, so the next addSolve can read it.
            bestTimeIndex = solves.minByOrNull { it.time }?.let { solves.indexOf(it) } ?: 0;
        }else{
            solves.removeAt(i);
            // Removing a solve before the best shifts the best down by one.
            if(i < bestTimeIndex) bestTimeIndex--;
        }
    }
    fun updateIndex(){
        var best = 0;
        for (solve in solves)
            if(solves[best].time > solve.time){
                best = solves.indexOf(solve);
            }
        bestTimeIndex = best;
    }
}
