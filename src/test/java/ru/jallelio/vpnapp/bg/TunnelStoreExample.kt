/*
 * Runs one pass through TunnelStore with no assertions, so the only output is the launch snapshot
 * and runtime state printed at the end.
 */
package ru.jallelio.vpnapp.bg

import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: writes the preferences as the Flutter side would, then uses the store as the tunnel service would. */
@RunWith(RobolectricTestRunner::class)
class TunnelStoreExample {
    @Test
    fun run() {
        // commit() writes synchronously, so these values are in place before the snapshot on the
        // next call reads them.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.npvpnConfig", "example-config")
            .putString("flutter.serverName", "Amsterdam")
            .putBoolean("flutter.enableSplitTunneling", true)
            .putString("flutter.appsSplitTunnelingMode", "include")
            .putString("flutter.perAppProxyExcludeList", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu![\"org.example.browser\"]")
            .commit()
        TunnelStore.snapshotFromPreferences()
        TunnelStore.writeRuntime(true, System.currentTimeMillis())
        // setRunning only clears the flag, so the printed runtime shows not running with the start
        // time written just above.
        TunnelStore.setRunning(false)
        println(TunnelStore.readLaunch())
        println(TunnelStore.readRuntime())
    }
}
