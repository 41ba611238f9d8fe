/*
 * Turns the three FCM settings from AgentState into a Firebase app and a push token. Nothing
 * happens while any setting is empty. Any Exception is logged under MdmAgent and swallowed, so
 * callers never see one.
 */
package mdm.simplifyd.systems

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** Registers for push messages once the server has sent its FCM config. */
object Push {

    /**
     * Initialises Firebase with the stored config (once per process) and stores the registration
     * token in [AgentState.pushToken]. Does nothing until the config is stored.
     */
    suspend fun ensureInitialized(context: Context, state: AgentState) {
        if (state.fcmProjectId.isEmpty() || state.fcmApplicationId.isEmpty() || state.fcmApiKey.isEmpty()) return
        try {
            // Only the first call in a process initialises Firebase. Later calls reuse that app,
            // so changed settings take effect only in a new process.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
                    .setProjectId(state.fcmProjectId)
                    .setApplicationId(state.fcmApplicationId)
                    .setApiKey(state.fcmApiKey)
                    .build())
            }
            val token = FirebaseMessaging.getInstance().token.await()
            // An empty token leaves the previously stored one in place.
            if (token.isNotEmpty()) state.pushToken = token
        } catch (e: Exception) {
            // No token yet: the check-in goes ahead without one.
            Log.w("MdmAgent", "push registration failed: ${e.message}")
        }
    }
}
