/*
 * Shows an Allow/Deny dialog for a remote view request. start() packs the url and requester into
 * extras and adds NEW_TASK, so a non-activity context can launch it. Only Allow opens the url, as
 * an ACTION_VIEW intent; Deny and cancelling just finish.
 */
package mdm.simplifyd.systems

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** Asks the user whether to allow a remote view, naming who asks; Allow opens the url. */
class RemoteConsentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val requestedBy = intent.getStringExtra(EXTRA_REQUESTED_BY).orEmpty()
        // A missing or blank requester falls back to a generic administrator wording in the
        // message.
        val who = requestedBy.ifBlank { "Your organization's administrator" }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
            .setTitle("Remote view request")
            .setMessage("$who wants to view this device's screen. Allow?")
            .setPositiveButton("Allow") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
            .setNegativeButton("Deny") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_REQUESTED_BY = "requestedBy"

        fun start(context: Context, url: String, requestedBy: String) {
            context.startActivity(Intent(context, RemoteConsentActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_REQUESTED_BY, requestedBy)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
