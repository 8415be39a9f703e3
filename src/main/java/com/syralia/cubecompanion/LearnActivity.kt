/*
 * Screen that links to learning material: each button handler logs an analytics event and then
 * opens a web page in whichever app handles a view intent.
 */
package com.syralia.cubecompanion

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class LearnActivity : AppCompatActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learn)
        // Must be set in onCreate because the handlers below read this lateinit field.
        firebaseAnalytics = Firebase.analytics

    }
    fun goNotation(v: View) {
        // The event carries an empty parameter bundle; only its name tells the two links apart.
        firebaseAnalytics.logEvent("Learn Notation", ParametersBuilder().bundle)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ruwix.com/the-rubiks-cube/notation/")))
    }

    fun goSolving(v: View) {
        firebaseAnalytics.logEvent("Learn Solving", ParametersBuilder().bundle)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rubiks.com/en-us/how-to-solve-rubiks-cube")))
    }
    /**
     * The View argument is not read.
     */
    fun goBack(view: View) {
        // Closes this screen and returns to the one below it on the back stack.
        finish()
    }
}
