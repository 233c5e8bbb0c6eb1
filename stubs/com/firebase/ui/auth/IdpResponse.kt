// Stand-in for FirebaseUI's IdpResponse (firebase-ui-auth, not served): a result Intent carries a
// response when it holds the extra "extra_idp_response", whose value is the sign-in error or null.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse private constructor(val error: Exception?) {
    companion object {
        @JvmStatic
        fun fromResultIntent(data: Intent?): IdpResponse? =
            if (data?.hasExtra("extra_idp_response") != true) null
            else IdpResponse(data.getSerializableExtra("extra_idp_response") as Exception?)
    }
}
