package com.lanmelia.client

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.IntentCompat

/**
 * Short-lived activity: after ~700 ms it starts the intent passed in
 * [EXTRA_NEXT] (if any) and finishes itself.
 */
class RestartActivity : Activity() {

    companion object {
        const val EXTRA_NEXT = "next"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when no intent was passed, and then it only finishes.
        val next = IntentCompat.getParcelableExtra(intent, EXTRA_NEXT, Intent::class.java)

        Handler(Looper.getMainLooper()).postDelayed({
            // A failed start is swallowed so the activity still finishes.
            next?.let { runCatching { startActivity(it) } }
            finish()
        }, 700)
    }

}
