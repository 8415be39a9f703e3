/*
 * Stand-in for Kociemba's two-phase solver class org.kociemba.twophase.Search, which no registry
 * serves. It hands the work on to the served two-phase solver cs.min2phase and answers in the form
 * the app's callers read: every move followed by one space ("U D L2 D' "), error answers as they
 * come, and for a cube that is already solved the identity answer SOLVED_ANSWER.
 */
package org.kociemba.twophase

object Search {
    /** Answer for a solved cube: a sequence that leaves the cube as it is. */
    const val SOLVED_ANSWER = "R L U2 R L' B2 U2 R2 F2 L2 D2 L2 F2"

    /** min2phase bounds its search by phase-2 probes, not by seconds: this bound stands for timeOut. */
    private const val PROBE_MAX = 100_000L

    @JvmStatic
    fun solution(facelets: String, maxDepth: Int, timeOut: Long, useSeparator: Boolean): String {
        val verbose = if (useSeparator) cs.min2phase.Search.USE_SEPARATOR else 0
        val answer = cs.min2phase.Search().solution(facelets, maxDepth, PROBE_MAX, 0, verbose)
        if (answer.startsWith("Error")) return answer
        val moves = answer.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return if (moves.isEmpty()) SOLVED_ANSWER else moves.joinToString("") { "$it " }
    }
}
