/*
 * Serves as the home screen: it hides the action bar, shows the main layout, starts the Mobile Ads
 * SDK, and has one click handler per screen to open the timer, photo solver, learn or settings
 * screen.
 */
package com.example.cubeassistant

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.MobileAds

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // supportActionBar is null when the theme has no action bar, so the !! throws
        // NullPointerException; catching it lets the screen still open.
        try{ supportActionBar!!.hide() }catch(e: NullPointerException){}
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this)
    }

    fun goToTimer(view: View){
        val intent = Intent(this, TimerActivity::class.java)
        startActivity(intent)
    }

    fun goToPhotoSolver(view: View){
        val intent = Intent(this, PhotoSolverActivity::class.java)
        startActivity(intent)
    }

    fun goLearn(view: View){
        val intent = Intent(this, LearnActivity::class.java)
        startActivity(intent)
    }

    fun goSettings(view: View){
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

}
