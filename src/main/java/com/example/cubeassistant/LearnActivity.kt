/*
 * Shows the learn screen layout, and goBack finishes the activity so the user returns to the
 * screen beneath it on the back stack.
 */
package com.example.cubeassistant

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class LearnActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learn)
    }

    fun goBack(view: View) {
        finish()
    }
    fun goNotation(v: View) {

    }

    fun goSolving(v: View) {

    }
}
