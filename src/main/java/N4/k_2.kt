package N4

import android.util.Log

/** The app's log: errors with their throwable and info lines, under one tag. */
object k_2 {
    private const val TAG = "vpnapp"

    fun a(message: String, error: Throwable?) {
        Log.e(TAG, message, error)
    }

    fun f(message: String) {
        Log.i(TAG, message)
    }
}
