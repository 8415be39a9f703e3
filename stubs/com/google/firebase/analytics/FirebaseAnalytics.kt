/*
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt here): each event the app logs
 * goes to android.util.Log under the tag "FirebaseAnalytics", with its parameters.
 */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.associateWith { params.get(it) } ?: emptyMap<String, Any?>()
        Log.i("FirebaseAnalytics", "$name $values")
    }
}
