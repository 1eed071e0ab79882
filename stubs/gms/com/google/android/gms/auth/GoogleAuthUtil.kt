// Stand-in, not Google's code: OAuth access tokens for a signed-in account. A token is made up on
// first request and handed out again until clearToken drops it; it stands for nothing outside the
// Drive stand-in that accepts it.
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.util.UUID

object GoogleAuthUtil {
    private fun tokens(ctx: Context) = ctx.getSharedPreferences("gms_tokens", Context.MODE_PRIVATE)

    /**
     * Unlike Play services, this stub never refuses calls made on the main thread.
     */
    @JvmStatic
    @Synchronized
    fun getToken(ctx: Context, account: Account, scope: String): String {
        if (GoogleSignIn.getLastSignedInAccount(ctx)?.email != account.name) throw GoogleAuthException("not signed in: ${account.name}")
        val key = "${account.name} $scope"
        return tokens(ctx).getString(key, null)
            ?: ("ya29." + UUID.randomUUID().toString().replace("-", "")).also { tokens(ctx).edit().putString(key, it).commit() }
    }

    @JvmStatic
    @Synchronized
    fun clearToken(ctx: Context, token: String) {
        val t = tokens(ctx)
        t.all.filterValues { it == token }.keys.forEach { t.edit().remove(it).commit() }
    }
}
