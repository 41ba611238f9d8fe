// Stand-in for the Firebase client (FirebaseOptions): the config that Push gives FirebaseApp.
// Only the members that Push calls.
package com.google.firebase

class FirebaseOptions private constructor(
    val projectId: String,
    val applicationId: String,
    val apiKey: String,
) {
    class Builder {
        private var projectId = ""
        private var applicationId = ""
        private var apiKey = ""

        fun setProjectId(value: String) = apply { projectId = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        /**
         * Nothing is checked here, while Firebase's build throws when no application id is set.
         */
        fun build() = FirebaseOptions(projectId, applicationId, apiKey)
    }
}
