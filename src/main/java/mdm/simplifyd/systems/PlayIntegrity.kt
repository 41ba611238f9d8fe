package mdm.simplifyd.systems

import android.content.Context
import android.util.Log
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * Requests a Play Integrity token from Google Play Services.
 *
 * The token is a signed statement, produced by Google, about the device and its Play
 * services integrity. The nonce and cloud project number come from the backend's challenge.
 */
object PlayIntegrity {

  /**
   * Returns a token for the given backend challenge, or null when the challenge is incomplete
   * or the device can't produce one — Play services missing, or the check timed out.
   */
  suspend fun token(context: Context, challenge: JSONObject): String? {
    val nonce = challenge.optString("nonce")
    val cloudProjectNumber = challenge.optLong("cloudProjectNumber")
    // optLong returns 0 when the field is missing or isn't a number, so 0 means "no project".
    if (nonce.isEmpty() || cloudProjectNumber == 0L) return null
    return try {
      // Returns null after TOKEN_TIMEOUT_MS (30 s) without a token.
      withTimeoutOrNull(TOKEN_TIMEOUT_MS) {
        val manager = IntegrityManagerFactory.create(context.applicationContext)
        manager
          .requestIntegrityToken(
            IntegrityTokenRequest.builder()
              .setNonce(nonce)
              .setCloudProjectNumber(cloudProjectNumber)
              .build()
          )
          .await()
          .token()
      }
    } catch (e: Exception) {
      // Play services missing or the token request failed.
      Log.w("MdmAgent", "play integrity: ${e.message}")
      // Any failure yields null, the same result as a timeout or an incomplete challenge.
      null
    }
  }
}

private const val TOKEN_TIMEOUT_MS = 30_000L
