/*
 * Persists two tunnel snapshots as JSON files in the app's files directory: a runtime record with
 * the running flag and session start, and a launch record holding every parameter needed to start
 * the tunnel. Reads use the file first and fall back to "flutter."-prefixed preference keys when
 * the file is missing, blank or unparsable. snapshotFromPreferences freezes the current
 * preferences into the launch file, and readLaunch then returns that copy until the next snapshot.
 * All public methods synchronize on one lock, so reads and writes inside this process never
 * interleave.
 */
package ru.jallelio.vpnapp.bg

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import ru.jallelio.vpnapp.Application
import ru.jallelio.vpnapp.Logger
import ru.jallelio.vpnapp.Prefs

/**
 * Keeps the tunnel's runtime state and launch configuration. Both snapshots are
 * versioned JSON files written atomically.
 */
object TunnelStore {
    /**
     * Written into both files. readLaunch accepts a launch file only when its version equals this
     * value.
     */
    private const val CONTRACT_VERSION = 1
    private const val RUNTIME_FILE = "tunnel_runtime.json"
    private const val LAUNCH_FILE = "tunnel_launch.json"

    /**
     * This is a plain JVM monitor, so it only orders threads within this process.
     */
    private val lock = Any()

    /**
     * The path is resolved again on every call.
     */
    private fun file(name: String) = File(Application.application.filesDir, name)

    data class Runtime(val running: Boolean, val sessionStart: Long)

    /** Launch parameters of the tunnel. */
    data class Launch(
        val config: String,
        val useJsonConfig: Boolean,
        val serverName: String,
        val isPaid: Boolean,
        val timeoutSec: Int,
        val disableMemoryLimit: Boolean,
        val basePath: String,
        val workingPath: String,
        val tempPath: String,
        val splitTunnelingEnabled: Boolean,
        val splitTunnelingMode: String,
        val perAppProxyList: List<String>,
    )

    fun readRuntime(): Runtime {
        synchronized(lock) {
            // Any I/O error turns into null and takes the same fallback path as a missing file.
            val text = runCatching {
                val f = file(RUNTIME_FILE)
                if (f.exists()) f.readText() else null
            }.getOrNull()
            if (!text.isNullOrBlank()) {
                // Malformed JSON also falls through to the preferences. Missing keys in valid JSON
                // yield false and 0 instead.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (json != null) {
                    return Runtime(
                        running = json.optBoolean("running", false),
                        sessionStart = json.optLong("sessionStart", 0L),
                    )
                }
            }
            // No usable snapshot → fall back to the preferences mirror.
            val prefs = Prefs.get()
            return Runtime(
                running = prefs.getBoolean("flutter.vpnRunning", false),
                sessionStart = prefs.getLong("flutter.vpnSessionStart", 0L),
            )
        }
    }

    fun writeRuntime(running: Boolean, sessionStart: Long) {
        synchronized(lock) {
            val json = JSONObject()
                .put("version", CONTRACT_VERSION)
                .put("running", running)
                .put("sessionStart", sessionStart)
            // Write errors are logged inside writeAtomic and never thrown, so callers cannot tell
            // whether the write succeeded.
            writeAtomic(RUNTIME_FILE, json.toString())
        }
    }

    /**
     * Keeps the stored session start and changes only the running flag. The lock is held across
     * the read and the write; it is re-entrant, so both may take it again inside.
     */
    fun setRunning(running: Boolean) {
        synchronized(lock) {
            // If there is no runtime file, the session start is taken from the preferences and
            // then written into the new file.
            writeRuntime(running, readRuntime().sessionStart)
        }
    }

    fun readLaunch(): Launch {
        synchronized(lock) {
            val text = runCatching {
                val f = file(LAUNCH_FILE)
                if (f.exists()) f.readText() else null
            }.getOrNull()
            if (!text.isNullOrBlank()) {
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (json == null) {
                    Logger.error("TunnelStore: launch snapshot is not valid JSON", null)
                } else if (json.optInt("version", 0) != CONTRACT_VERSION) {
                    Logger.error("TunnelStore: launch contract mismatch, file=${json.optInt("version", 0)} expected=$CONTRACT_VERSION", null)
                } else {
                    return Launch(
                        config = json.optString("config"),
                        useJsonConfig = json.optBoolean("useJsonConfig"),
                        serverName = json.optString("serverName"),
                        isPaid = json.optBoolean("isPaid"),
                        timeoutSec = json.optInt("timeoutSec", 30),
                        disableMemoryLimit = json.optBoolean("disableMemoryLimit"),
                        basePath = json.optString("basePath"),
                        workingPath = json.optString("workingPath"),
                        tempPath = json.optString("tempPath"),
                        splitTunnelingEnabled = json.optBoolean("splitTunnelingEnabled"),
                        splitTunnelingMode = json.optString("splitTunnelingMode", "exclude"),
                        perAppProxyList = json.optJSONArray("perAppProxyList").toStringList(),
                    )
                }
            } else {
                Logger.info("TunnelStore: no launch snapshot, falling back to preferences")
            }
            // Reached after a missing file, a blank file, or a logged parse or version error.
            // Unlike snapshotFromPreferences, nothing is written back here.
            return launchFromPreferences()
        }
    }

    /** Reads the launch config from preferences and writes it to the snapshot file. */
    fun snapshotFromPreferences(): Launch {
        synchronized(lock) {
            val launch = launchFromPreferences()
            // The launch is returned even if this write fails, because writeAtomic only logs its
            // errors.
            writeAtomic(LAUNCH_FILE, launchToJson(launch))
            return launch
        }
    }

    private fun launchFromPreferences(): Launch {
        val prefs = Prefs.get()
        val config = prefs.getString("flutter.npvpnConfig", "")!!
        // The apps-specific key wins. If it is absent, the general key is used, with "exclude" as
        // the final default.
        val splitTunnelingMode = prefs.getString("flutter.appsSplitTunnelingMode", null)
            ?: prefs.getString("flutter.splitTunnelingMode", "exclude")
            ?: "exclude"
        val packed = prefs.getString("flutter.perAppProxyExcludeList", "")!!
        val prefix = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
        // The list is stored as one string. Only values that begin with this fixed prefix are
        // parsed; anything else, including an empty string, gives an empty list.
        val list = if (packed.startsWith(prefix)) {
            val body = packed.substring(prefix.length)
            try {
                // Leading '!' characters are dropped before the rest is parsed as a JSON array of
                // strings. Any parse or element error gives an empty list rather than failing the
                // launch.
                val json = JSONArray(body.trimStart('!'))
                (0 until json.length()).map(json::getString)
            } catch (e: Exception) {
                emptyList()
            }
        } else {
            emptyList()
        }
        return Launch(
            config = config,
            useJsonConfig = prefs.getBoolean("flutter.vpnUseJsonConfig", false),
            serverName = prefs.getString("flutter.serverName", "") ?: "",
            isPaid = prefs.getBoolean("flutter.isPaid", false),
            timeoutSec = prefs.getLong("flutter.vpnTimeoutSec", 30L).toInt(),
            disableMemoryLimit = prefs.getBoolean("flutter.disableMemoryLimit", false),
            basePath = prefs.getString("flutter.basePath", "") ?: "",
            workingPath = prefs.getString("flutter.workingPath", "") ?: "",
            tempPath = prefs.getString("flutter.tempPath", "") ?: "",
            splitTunnelingEnabled = prefs.getBoolean("flutter.enableSplitTunneling", false),
            splitTunnelingMode = splitTunnelingMode,
            perAppProxyList = list,
        )
    }

    private fun launchToJson(launch: Launch): String = JSONObject()
        .put("version", CONTRACT_VERSION)
        .put("config", launch.config)
        .put("useJsonConfig", launch.useJsonConfig)
        .put("serverName", launch.serverName)
        .put("isPaid", launch.isPaid)
        .put("timeoutSec", launch.timeoutSec)
        .put("disableMemoryLimit", launch.disableMemoryLimit)
        .put("basePath", launch.basePath)
        .put("workingPath", launch.workingPath)
        .put("tempPath", launch.tempPath)
        .put("splitTunnelingEnabled", launch.splitTunnelingEnabled)
        .put("splitTunnelingMode", launch.splitTunnelingMode)
        .put("perAppProxyList", JSONArray(launch.perAppProxyList))
        .toString()

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        // Blank entries are removed, so ["a", "", " "] becomes ["a"].
        return (0 until length()).mapNotNull { optString(it) }.filter { it.isNotBlank() }
    }

    private fun writeAtomic(name: String, content: String) {
        val target = file(name)
        // The temporary file sits next to the target, so the rename stays within one directory.
        val tmp = File(target.parentFile, "$name.tmp")
        // Exceptions from the writes, the rename or the delete are caught and logged, never
        // rethrown.
        runCatching {
            tmp.writeText(content)
            // renameTo reports failure by returning false rather than throwing.
            if (!tmp.renameTo(target)) {
                // Rename failed: write the target directly.
                target.writeText(content)
                tmp.delete()
            }
        }.onFailure { Logger.error("TunnelStore: failed to write $name", it) }
    }
}
