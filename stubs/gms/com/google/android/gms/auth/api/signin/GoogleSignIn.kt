// Stand-in, not Google's code: classic Google sign-in. The account from a sign-in result stays the
// last signed-in account, with the scopes asked for, until signOut.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    internal const val ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    internal const val ACCOUNT_TYPE = "com.google"
    internal const val EXTRA_EMAIL = "email"
    internal const val EXTRA_SCOPES = "scopes"
    private const val SIGN_IN_CANCELLED = 12501
    private var appCtx: Context? = null

    internal fun store(ctx: Context) = ctx.getSharedPreferences("gms_signin", Context.MODE_PRIVATE)

    @JvmStatic
    fun getClient(ctx: Context, options: GoogleSignInOptions): GoogleSignInClient {
        appCtx = ctx.applicationContext
        return GoogleSignInClient(ctx.applicationContext, options)
    }

    @JvmStatic
    fun getLastSignedInAccount(ctx: Context): GoogleSignInAccount? {
        val s = store(ctx)
        val email = s.getString(EXTRA_EMAIL, null) ?: return null
        return GoogleSignInAccount(email, s.getStringSet(EXTRA_SCOPES, emptySet())!!.map { Scope(it) }.toSet())
    }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
        account != null && account.grantedScopes.containsAll(scopes.toList())

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
        val ctx = appCtx
        // Unlike Play services, this stub answers SIGN_IN_CANCELLED (12501) whenever getClient has
        // not yet been called in this process, because it needs that call's context to store the
        // account.
        if (email == null || ctx == null) return Tasks.forException(ApiException(SIGN_IN_CANCELLED))
        val scopes = data.getStringArrayExtra(EXTRA_SCOPES).orEmpty().toSet()
        store(ctx).edit().putString(EXTRA_EMAIL, email).putStringSet(EXTRA_SCOPES, scopes).commit()
        return Tasks.forResult(GoogleSignInAccount(email, scopes.map { Scope(it) }.toSet()))
    }
}
