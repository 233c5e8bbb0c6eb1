// Stand-in for Firebase Authentication (firebase-auth, not served), a sign-in service that is not
// rebuilt here: the app only takes its one instance.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
