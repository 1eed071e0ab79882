// Stand-in, not Google's code: a signed-in Google account and the scopes granted to the app.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import com.google.android.gms.common.api.Scope

class GoogleSignInAccount internal constructor(val email: String?, val grantedScopes: Set<Scope>) {
    val account: Account? get() = email?.let { Account(it, GoogleSignIn.ACCOUNT_TYPE) }
}
