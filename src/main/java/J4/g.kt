package J4

import android.content.Context
import android.content.SharedPreferences
import ru.jallelio.vpnapp.Application

/** The preferences that the app's Flutter side writes its `flutter.` keys to. */
object g {
    fun a(): SharedPreferences =
        Application.application.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
}
