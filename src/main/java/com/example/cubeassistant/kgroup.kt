/*
 * Holds one colour cluster: indices into a shared point list and its centroid, which
 * updateCentroid sets to the mean of those points' first three channels, with a fourth channel of
 * 255.
 */
package com.example.cubeassistant

import org.opencv.core.Scalar

class kgroup(col : Scalar){
    var pointsIndex = ArrayList<Int>();
    var centroid = col;

    fun updateCentroid(points:ArrayList<Scalar>){
        var xtotal = 0.0;
        var ytotal = 0.0;
        var ztotal = 0.0;

        for (index in pointsIndex){
            xtotal += points[index].`val`[0];
            ytotal += points[index].`val`[1];
            ztotal += points[index].`val`[2];
        }
        centroid = Scalar(xtotal/pointsIndex.count(), ytotal/pointsIndex.count(), ztotal/pointsIndex.count(),255.0)
    }
}
