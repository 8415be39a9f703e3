/*
 * Holds one cluster of colour Scalars: its centroid and the indices of its member points.
 */
package com.syralia.cubecompanion

import java.util.ArrayList

import org.opencv.core.Scalar

class kgroup(x : Scalar) {
    var centroid = x
    var pointsIndex = ArrayList<Int>()
    fun updateCentroid(points : ArrayList<Scalar>) {
        var x = 0.0
        var y = 0.0
        var z = 0.0
        for (g in this.pointsIndex) {
            x += points[g].`val`[0]
            y += points[g].`val`[1]
            z += points[g].`val`[2]
        }
        // Averages the first three channels of the member points and sets the fourth to 255; with
        // no members, each average is NaN.
        this.centroid = Scalar(x/this.pointsIndex.size, y/this.pointsIndex.size, z/this.pointsIndex.size, 255.0)
    }
}
