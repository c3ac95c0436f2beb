package ru.jallelio.vpnapp

/** The app's Android application; [application] is the running instance, set in onCreate. */
class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: Application
    }
}
