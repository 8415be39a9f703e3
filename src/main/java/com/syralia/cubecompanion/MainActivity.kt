/*
 * Home screen: it hides the action bar, sets the layout, starts the mobile ads SDK and gets the
 * analytics instance. Each go method logs an event named after its target, then starts the timer,
 * photo solver, learn or settings activity with an explicit intent.
 */
package com.syralia.cubecompanion

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class MainActivity : AppCompatActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When there is no support action bar, the !! throws and the catch swallows it, so the
        // layout is still set.
        try{
            this.supportActionBar!!.hide()
        }catch(e:NullPointerException){}
        setContentView(R.layout.activity_main)
        // Started here, once the home screen is created, before any other screen is opened.
        MobileAds.initialize(this);


        // Assigned before any click can arrive, since the handlers read this lateinit field.
        firebaseAnalytics = Firebase.analytics
    }
 
    /**
     * The View parameter is not read.
     */
    fun goToTimer(view: View) {
        firebaseAnalytics.logEvent("goTimer", ParametersBuilder().bundle)
        startActivity(Intent(this, TimerActivity::class.java))
    }
 
    fun goToPhotoSolver(view: View) {
        firebaseAnalytics.logEvent("goSolver", ParametersBuilder().bundle)
        startActivity(Intent(this, PhotoSolverActivity::class.java))
    }
    fun goLearn(view: View) {
        firebaseAnalytics.logEvent("goLearn", ParametersBuilder().bundle)
        startActivity(Intent(this, LearnActivity::class.java))
    }
    fun goSettings(view: View) {
        firebaseAnalytics.logEvent("goSettings", ParametersBuilder().bundle)
        startActivity(Intent(this, SettingsActivity::class.java))
    }
}
