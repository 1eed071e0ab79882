// Stand-in, not Google's code: what a sign-in asks for (the scopes).
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(val scopes: Set<Scope>) {
    class Builder(from: GoogleSignInOptions) {
        private val scopes = from.scopes.toMutableSet()
        /**
         * This adds no email scope here, unlike Play services, which requests one.
         */
        fun requestEmail() = this
        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }
        fun build() = GoogleSignInOptions(scopes)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf(Scope("profile")))
    }
}
