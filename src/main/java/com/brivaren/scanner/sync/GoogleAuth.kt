package com.brivaren.scanner.sync

import android.content.Context
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import java.io.IOException

/**
 * Google sign-in for the optional Drive backup, using the classic GoogleSignIn API with
 * the drive.appdata scope.
 */
object GoogleAuth {

    /** drive.appdata — the hidden, app-private Drive area (not visible in the user's Drive). */
    const val SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata"

    fun client(ctx: Context): GoogleSignInClient {
        // DEFAULT_SIGN_IN adds only basic profile; email and the appdata scope must be asked for
        // here.
        val opts = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(SCOPE_APPDATA))
            .build()
        return GoogleSignIn.getClient(ctx, opts)
    }

    /** The signed-in account, only if we hold the appdata scope. */
    fun account(ctx: Context): GoogleSignInAccount? {
        // A past sign-in without the scope, or with it since revoked, counts as signed out.
        val acc = GoogleSignIn.getLastSignedInAccount(ctx) ?: return null
        return if (GoogleSignIn.hasPermissions(acc, Scope(SCOPE_APPDATA))) acc else null
    }

    /** A fresh OAuth access token for Drive. Must be called off the main thread. */
    @Throws(GoogleAuthException::class, IOException::class)
    fun token(ctx: Context): String {
        val a = account(ctx)?.account ?: throw IllegalStateException("not signed in")
        // The "oauth2:" prefix marks the string as an OAuth scope list; this is a blocking call
        // that can reach the network.
        return GoogleAuthUtil.getToken(ctx, a, "oauth2:$SCOPE_APPDATA")
    }

    /** Invalidate a cached token so the next getToken() returns a fresh one. */
    fun clearToken(ctx: Context, token: String) {
        // Failures are swallowed because clearing is best effort; the next getToken still works if
        // it fails.
        try { GoogleAuthUtil.clearToken(ctx, token) } catch (_: Exception) {}
    }
}
