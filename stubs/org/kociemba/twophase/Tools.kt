/*
 * Stand-in for Kociemba's org.kociemba.twophase.Tools, which no registry serves: hands on to the
 * served cs.min2phase.Tools (random cube states and facelet-string checks).
 */
package org.kociemba.twophase

import java.util.Random

object Tools {
    /** A random solvable cube as a 54-facelet string (URFDLB order). */
    @JvmStatic
    fun randomCube(gen: Random): String = cs.min2phase.Tools.randomCube(gen)

    /** 0 for a valid cube, a negative error code otherwise. */
    @JvmStatic
    fun verify(facelets: String): Int = cs.min2phase.Tools.verify(facelets)
}
