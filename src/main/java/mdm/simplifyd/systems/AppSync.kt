package mdm.simplifyd.systems

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reconciles the managed app set with what the device actually has.
 *
 * The server supplies the desired app list (and its hash); we diff it against
 * installed packages, queue install work, and keep a per-app state that is
 * reported back. A failed install is not retried for the same version until
 * a wait period has passed.
 */
class AppSync(private val context: Context) {

    /**
     * Holds the sync hash, the desired list as a JSON string and the managed package set.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One JSON entry per package with version, state, detail and the time "at" it was recorded.
     */
    private val statePrefs = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The last managed config JSON pushed for each package, kept to tell when a config changed.
     */
    private val configPrefs = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE)
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = AdminReceiver.component(context)

    /**
     * Stays empty until the first update(), and reconcile() does nothing while it is empty.
     */
    val hash: String get() = prefs.getString(KEY_HASH, "") ?: ""

    /** Replaces the desired app list. */
    fun update(hash: String, apps: JSONArray) {
        prefs.edit()
            .putString(KEY_HASH, hash)
            .putString(KEY_DESIRED, apps.toString())
            .apply()
    }

    /** The desired entry for [packageId], or null if it isn't managed. */
    fun spec(packageId: String): JSONObject? = desired()[packageId]

    /**
     * Queues installs/updates for anything desired but missing or outdated,
     * unblocks uninstall of and forgets anything previously managed that is no
     * longer in the desired set, then applies managed configurations.
     */
    fun reconcile() {
        if (hash.isEmpty()) return // Nothing ever synced yet.
        val desired = desired()
        val managed = managedPackages()
        val now = System.currentTimeMillis()
        for ((pkgId, spec) in desired) {
            if (spec.optString("source") == SOURCE_PLAY) {
                reconcilePlay(pkgId, spec)
                continue
            }
            val targetVersion = spec.optString("version")
            val installed = installedVersion(context, pkgId)
            // An app that is installed but not yet in the managed set is still queued, so the
            // install worker takes it over.
            if (installed != null && (targetVersion.isEmpty() || installed == targetVersion) &&
                managed.contains(pkgId)
            ) continue
            // The user removed it and it's pure-optional: don't fight them.
            if (installed == null && managed.contains(pkgId) &&
                spec.optString("installMode") == "available"
            ) continue
            // Don't hammer a package that keeps failing: wait before retrying.
            val state = stateOf(pkgId)
            // A failure is retried only after 21,600,000 ms (6 h) for the same target version. A
            // new target version is retried at once.
            if (state.optString("state") == APP_STATE_FAILED &&
                state.optString("version") == targetVersion &&
                now - state.optLong("at") < FAILED_RETRY_AFTER_MILLIS
            ) continue
            // Leave an "installing" state as it is, so a running install isn't reported as queued
            // again.
            if (state.optString("state") != APP_STATE_INSTALLING) {
                record(pkgId, targetVersion, APP_STATE_QUEUED, "")
            }
            AppInstallWorker.enqueue(context, pkgId)
        }

        // Removed from the desired set: stop blocking uninstall and forget it.
        for (pkgId in managed - desired.keys) {
            // A failure here is ignored, so the package is still forgotten.
            runCatching { dpm.setUninstallBlocked(admin, pkgId, false) }
            forget(pkgId)
        }
        // Apps dropped from the desired set: clear any prompt and forget the state.
        for (pkgId in statePrefs.all.keys - desired.keys) {
            PlayPrompt.cancel(context, pkgId)
            statePrefs.edit().remove(pkgId).apply()
        }
        applyConfigs(desired)
    }

    /**
     * Pushes each installed app's `managedConfig` as a restrictions Bundle via
     * setApplicationRestrictions. Only pushed when the config actually changed.
     */
    private fun applyConfigs(desired: Map<String, JSONObject>) {
        for ((pkgId, spec) in desired) {
            if (installedVersion(context, pkgId) == null) continue
            // An empty managedConfig counts as no config, so both compare as "" against the stored
            // default.
            val config = spec.optJSONObject("managedConfig")?.takeIf { it.length() > 0 }
            val configJson = config?.toString() ?: ""
            // Unchanged since the last successful push: skip. A failed push stores nothing, so it
            // is tried again next time.
            if (configJson == configPrefs.getString(pkgId, "")) continue
            val applied = runCatching {
                // No config gives an empty Bundle, which clears any restrictions pushed before.
                val bundle = config?.let { toBundle(it) } ?: Bundle()
                dpm.setApplicationRestrictions(admin, pkgId, bundle)
            }.isSuccess
            if (applied) {
                val edit = configPrefs.edit()
                // The key is removed rather than stored as "", so the cleanup below never sees it.
                if (configJson.isEmpty()) edit.remove(pkgId) else edit.putString(pkgId, configJson)
                edit.apply()
            }
        }
        // Apps removed from the desired set: clear the restrictions we pushed.
        for (pkgId in configPrefs.all.keys - desired.keys) {
            runCatching { dpm.setApplicationRestrictions(admin, pkgId, Bundle()) }
            configPrefs.edit().remove(pkgId).apply()
        }
    }

    /**
     * Play-sourced apps are not installed by the agent: the user is prompted
     * with a notification instead, and the state follows what the user does.
     */
    private fun reconcilePlay(packageId: String, spec: JSONObject) {
        val state = stateOf(packageId)
        // getPackageInfo throws when the package is absent, and that becomes null here.
        val info: PackageInfo? = runCatching { context.packageManager.getPackageInfo(packageId, 0) }.getOrNull()
        if (info != null) {
            // Installed now: drop the prompt and record it once.
            if (state.optString("state") != APP_STATE_INSTALLED) {
                PlayPrompt.cancel(context, packageId)
                record(packageId, info.versionName ?: "", APP_STATE_INSTALLED, "")
            }
            return
        }
        // A "failed" state falls through, so the prompt is tried again once notifications are
        // allowed.
        when (state.optString("state")) {
            APP_STATE_REMOVED -> return // Pure-optional: never fight an uninstall.
            APP_STATE_INSTALLED -> {
                // Was installed, now gone: the user uninstalled it.
                record(packageId, "", APP_STATE_REMOVED, "removed by the user")
                return
            }
            APP_STATE_PROMPTED -> return // Queued or answered; don't nag.
        }
        val gate = PlayPrompt.blockedReason(context)
        if (gate == null && PlayPrompt.show(context, packageId, spec.optString("name"))) {
            record(packageId, "", APP_STATE_PROMPTED, "")
            return
        }
        // Notifications off (or the show failed): no tap is possible, so note why.
        val detail = gate ?: "notifications are off for the MDM agent"
        // Write only when the reason changes, so "at" keeps the time the failure was first seen.
        if (state.optString("detail") != detail) {
            record(packageId, "", APP_STATE_FAILED, detail)
        }
    }

    fun assignedPackages(): Set<String> = desired().keys

    fun managedPackages(): Set<String> =
        prefs.getStringSet(KEY_MANAGED, emptySet())?.toSet() ?: emptySet()

    fun remember(packageId: String) {
        // managedPackages() returns a copy, so a new set is always handed to putStringSet.
        prefs.edit().putStringSet(KEY_MANAGED, managedPackages() + packageId).apply()
    }

    fun forget(packageId: String) {
        prefs.edit().putStringSet(KEY_MANAGED, managedPackages() - packageId).apply()
        statePrefs.edit().remove(packageId).apply()
    }

    fun record(packageId: String, version: String, state: String, detail: String) {
        val entry = JSONObject()
            .put("version", version)
            .put("state", state)
            .put("detail", detail)
            .put("at", System.currentTimeMillis())
        statePrefs.edit().putString(packageId, entry.toString()).apply()
    }

    /** Per-app state for every package with a recorded state. */
    @Throws(JSONException::class)
    fun report(): JSONArray {
        val arr = JSONArray()
        for (pkgId in statePrefs.all.keys) {
            val entry = stateOf(pkgId)
            arr.put(
                JSONObject()
                    .put("packageId", pkgId)
                    .put("version", entry.optString("version"))
                    .put("state", entry.optString("state"))
                    .put("detail", entry.optString("detail")),
            )
        }
        return arr
    }

    /**
     * A missing or unparsable entry gives an empty object, whose optString values are "".
     */
    private fun stateOf(packageId: String): JSONObject =
        runCatching { JSONObject(statePrefs.getString(packageId, "{}") ?: "{}") }
            .getOrDefault(JSONObject())

    private fun desired(): Map<String, JSONObject> {
        val raw = prefs.getString(KEY_DESIRED, "[]") ?: "[]"
        // Unparsable JSON counts as an empty desired set, so reconcile() then forgets every
        // managed package.
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        // Entries with no packageId are dropped. With duplicate ids, associateBy keeps the last
        // one.
        return (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("packageId").isNotEmpty() }
            .associateBy { it.getString("packageId") }
    }
}

/**
 * Holds the sync hash, the desired list and the managed package set.
 */
private const val PREFS_NAME = "mdm_apps"

/**
 * Holds one per-app state entry per package.
 */
private const val STATE_PREFS_NAME = "mdm_app_state"

private const val KEY_HASH = "hash"

private const val KEY_DESIRED = "desired"

private const val KEY_MANAGED = "managedPackages"

const val APP_STATE_QUEUED = "queued"

const val APP_STATE_INSTALLING = "installing"

const val APP_STATE_INSTALLED = "installed"

const val APP_STATE_FAILED = "failed"

/** Uninstalled after it was installed — the user removed it. */
const val APP_STATE_REMOVED = "removed"

const val APP_STATE_PROMPTED = "prompted"

/**
 * The value reconcile() compares against a spec's "source".
 */
private const val SOURCE_PLAY = "play"

/** Don't hammer a package that keeps failing: wait this long before a retry. */
private const val FAILED_RETRY_AFTER_MILLIS = 6L * 60 * 60 * 1000

/** The installed version name of [packageId], or null if it isn't installed. */
fun installedVersion(context: Context, packageId: String): String? = runCatching {
    // versionName may itself be null, which then reads the same as not installed.
    context.packageManager.getPackageInfo(packageId, 0).versionName
}.getOrNull()

/**
 * Managed configuration store: JSON last pushed per package, so a change
 * re-applies restrictions exactly once.
 */
private const val CONFIG_PREFS_NAME = "mdm_app_config"
