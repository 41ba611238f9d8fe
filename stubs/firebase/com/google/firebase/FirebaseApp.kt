// Stand-in for the Firebase client (FirebaseApp): Firebase gets its tokens from Google's servers
// through Google Play services, and neither is here. Only the members that Push calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context, val options: FirebaseOptions) {

    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(app)

        /**
         * This replaces any earlier app, while Firebase throws when the default app already
         * exists.
         */
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            FirebaseApp(context.applicationContext, options).also { app = it }

        @JvmStatic
        fun getInstance(): FirebaseApp = checkNotNull(app) { "FirebaseApp is not initialized" }
    }
}
