package ru.jallelio.vpnapp

import android.util.Log

/** The app's log: errors with their throwable and info lines, under one tag. */
object Logger {
    private const val TAG = "vpnapp"

    fun error(message: String, error: Throwable?) {
        Log.e(TAG, message, error)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }
}
