/*
 * Robolectric tests that seed the Flutter SharedPreferences or write files under filesDir, call
 * TunnelStore and compare what it reads back. They cover the runtime flag and start time, the
 * launch snapshot saved to a file and read in preference to later setting changes, and the
 * fallback to preferences when a file is unreadable or has the wrong version.
 */
package ru.jallelio.vpnapp.bg

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import ru.jallelio.vpnapp.Application

@RunWith(RobolectricTestRunner::class)
class TunnelStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Packed list values are written as this prefix, then one or two '!', then a JSON array of
     * strings.
     */
    private val prefix = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"

    private fun file(name: String) = File(app.filesDir, name)

    @Test
    fun startsFromManifest() {
        assertTrue(app is Application)
        assertEquals(app, Application.application)
    }

    @Test
    fun runtimeRoundTripAndSetRunningKeepsStart() {
        flutter.edit().putBoolean("flutter.vpnRunning", false).putLong("flutter.vpnSessionStart", 7L).commit()
        TunnelStore.writeRuntime(true, 1234L)
        assertEquals(TunnelStore.Runtime(true, 1234L), TunnelStore.readRuntime())
        // Only the flag changes: the start of 1234 stays, and the 7 seeded in preferences is not
        // used.
        TunnelStore.setRunning(false)
        assertEquals(TunnelStore.Runtime(false, 1234L), TunnelStore.readRuntime())
    }

    @Test
    fun readRuntimeFallsBackToMirror() {
        flutter.edit().putBoolean("flutter.vpnRunning", true).putLong("flutter.vpnSessionStart", 42L).commit()
        assertEquals(TunnelStore.Runtime(true, 42L), TunnelStore.readRuntime())
        // A file that is not JSON is ignored, and the preference values are read again.
        file("tunnel_runtime.json").writeText("not json")
        assertEquals(TunnelStore.Runtime(true, 42L), TunnelStore.readRuntime())
    }

    @Test
    fun snapshotThenReadLaunch() {
        flutter.edit()
            .putString("flutter.serverName", "Amsterdam")
            .putString("flutter.appsSplitTunnelingMode", "include")
            .putString("flutter.splitTunnelingMode", "exclude")
            .putString("flutter.perAppProxyExcludeList", "$prefix!![\"com.a\",\" \",\"com.b\"]")
            .commit()
        val launch = TunnelStore.snapshotFromPreferences()
        assertEquals("include", launch.splitTunnelingMode)
        assertEquals(listOf("com.a", " ", "com.b"), launch.perAppProxyList)
        assertTrue(file("tunnel_launch.json").exists())

        flutter.edit().putString("flutter.serverName", "Berlin").commit()
        // The launch still says Amsterdam from the saved file, not Berlin, and the blank " " entry
        // is dropped when the file is read back.
        assertEquals(launch.copy(perAppProxyList = listOf("com.a", "com.b")), TunnelStore.readLaunch())
    }

    @Test
    fun readLaunchFallsBackToPreferences() {
        // Flutter stores its ints as longs.
        flutter.edit().putString("flutter.serverName", "Prefs").putString("flutter.splitTunnelingMode", "include")
            .putLong("flutter.vpnTimeoutSec", 45L).commit()
        val fromPrefs = TunnelStore.readLaunch()
        assertEquals("Prefs", fromPrefs.serverName)
        assertEquals(45, fromPrefs.timeoutSec)
        assertEquals("include", fromPrefs.splitTunnelingMode)
        // A truncated file and a version-2 file both give the same launch as the preferences.
        for (text in listOf("{", "{\"version\":2,\"serverName\":\"File\"}")) {
            file("tunnel_launch.json").writeText(text)
            assertEquals(fromPrefs, TunnelStore.readLaunch())
        }
        // The version-2 file logs a mismatch that names its version.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("contract mismatch, file=2") })
    }

    @Test
    fun packedListNeedsPrefixAndArray() {
        // A list with no prefix and a prefixed JSON object both give an empty list.
        for (packed in listOf("[\"com.a\"]", "$prefix!{\"com.a\":1}")) {
            flutter.edit().putString("flutter.perAppProxyExcludeList", packed).commit()
            assertEquals(emptyList<String>(), TunnelStore.snapshotFromPreferences().perAppProxyList)
        }
    }
}
