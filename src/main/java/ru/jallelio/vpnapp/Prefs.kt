package ru.jallelio.vpnapp

import android.content.Context
import android.content.SharedPreferences

/** The preferences that the app's Flutter side writes its `flutter.` keys to. */
object Prefs {
    fun get(): SharedPreferences =
        Application.application.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
}
