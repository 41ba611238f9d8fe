// Stand-in for the Firebase Messaging client: a real registration token comes from Google's
// servers, which are not here, and no traffic may go to them. The token is computed from the
// options FirebaseApp was given and the app's package; the Task is the real play-services one.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.MessageDigest

class FirebaseMessaging private constructor(private val app: FirebaseApp) {

    val token: Task<String>
        get() {
            val options = app.options
            val seed = listOf(options.projectId, options.applicationId, options.apiKey,
                app.context.packageName).joinToString("|")
            val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
            return Tasks.forResult("${options.projectId}:" + digest.joinToString("") { "%02x".format(it) })
        }

    companion object {
        /**
         * This builds a new object on each call, while Firebase returns one shared instance for
         * the default app.
         */
        @JvmStatic
        fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
