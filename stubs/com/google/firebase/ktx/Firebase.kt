/*
 * Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase), part of the Firebase
 * service, not rebuilt here. Firebase.analytics (in com.google.firebase.analytics.ktx) hangs off it.
 */
package com.google.firebase.ktx

object Firebase
