// Stand-in for Firebase Analytics, a Google service that can't be had here: it keeps the logged
// events in order.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        // Kept in memory only; nothing is sent.
        events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
