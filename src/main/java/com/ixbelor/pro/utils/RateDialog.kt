/*
 * Keeps a start counter and an answered flag in the private preferences file "rate". Each call
 * bumps the counter and, on every multiple of three, shows the prompt.
 */
package com.ixbelor.pro.utils

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ixbelor.pro.R
import com.ixbelor.pro.ext.components

/**
 * Asks to rate the app on its third start, and on every third start after, until it is answered.
 */
class RateDialog {

    fun showRateDialog(activity: Activity) {
        val preferences = activity.getSharedPreferences("rate", Context.MODE_PRIVATE)
        if (preferences.getBoolean(ANSWERED, false)) return
        val starts = preferences.getInt(STARTS, 0) + 1
        // The count is saved before the check, so starts without a dialog still count. Starts 1
        // and 2 pass, 3 asks, 4 and 5 pass, and 6 asks again if Later was chosen.
        preferences.edit().putInt(STARTS, starts).apply()
        if (starts % STARTS_BEFORE_ASKING != 0) return
        // Shared by Rate now and Never. Later has no listener and only dismisses, so the counter
        // keeps going.
        fun answer() = preferences.edit().putBoolean(ANSWERED, true).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                answer()
                activity.components.drawerOptions.rateApp()
            }
            .setNegativeButton(R.string.rate_never) { _, _ -> answer() }
            .setNeutralButton(R.string.rate_later, null)
            .show()
    }

    private companion object {
        const val STARTS = "starts"
        const val ANSWERED = "answered"
        const val STARTS_BEFORE_ASKING = 3
    }
}
