// Stand-in for Google sign-in (play-services-auth), a sign-in service that is not rebuilt here.
// The sign-in Intent asks for the account; the account comes back in the result Intent's extras
// "id", "email" and "idToken".
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(val idToken: String?, val email: Boolean) {
    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }

    class Builder(options: GoogleSignInOptions) {
        private var idToken = options.idToken
        private var email = options.email
        fun requestIdToken(serverClientId: String) = apply { idToken = serverClientId }
        fun requestEmail() = apply { email = true }
        fun build() = GoogleSignInOptions(idToken, email)
    }
}

class GoogleSignInAccount(val id: String?, val email: String?, val idToken: String?)

class GoogleSignInClient(activity: Activity, options: GoogleSignInOptions) {
    /**
     * This intent just targets the app's own package and carries the requested options as extras.
     * The real client's sign-in intent opens Google's own sign-in screen instead.
     */
    val signInIntent: Intent = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
        .setPackage(activity.packageName)
        .putExtra("idToken", options.idToken)
        .putExtra("email", options.email)
}

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra("id")
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(GoogleSignInAccount(id, data.getStringExtra("email"), data.getStringExtra("idToken")))
    }
}
