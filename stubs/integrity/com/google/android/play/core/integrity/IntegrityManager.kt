// Stand-in for the Play Integrity client: a real token comes from Google Play on a device, which
// is not here. The token is computed from the request (nonce, cloud project number, calling
// package), so the server stand-in can check that its nonce came back. Only the members that
// PlayIntegrity calls; the Task is the real play-services one.
package com.google.android.play.core.integrity

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class IntegrityManager internal constructor(private val context: Context) {

    /**
     * Any nonce is accepted here, while Play Integrity fails the task when the nonce is too short
     * or is not web-safe Base64.
     */
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> =
        Tasks.forResult(IntegrityTokenResponse(JSONObject()
            .put("nonce", request.nonce())
            .put("cloudProjectNumber", request.cloudProjectNumber())
            .put("packageName", context.packageName)
            .toString()))
}

object IntegrityManagerFactory {
    @JvmStatic
    fun create(context: Context) = IntegrityManager(context)
}

class IntegrityTokenRequest private constructor(private val nonce: String, private val cloudProjectNumber: Long) {
    fun nonce() = nonce
    fun cloudProjectNumber() = cloudProjectNumber

    class Builder internal constructor() {
        private var nonce = ""
        private var cloudProjectNumber = 0L

        fun setNonce(value: String) = apply { nonce = value }
        fun setCloudProjectNumber(value: Long) = apply { cloudProjectNumber = value }
        fun build() = IntegrityTokenRequest(nonce, cloudProjectNumber)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class IntegrityTokenResponse internal constructor(private val token: String) {
    fun token() = token
}
