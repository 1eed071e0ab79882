// Stand-in, not Google's code: the sign-in client. Its sign-in "screen" picks the first Google
// account on the device (AccountManager); the intent it returns is the activity result.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(private val ctx: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION).apply {
            AccountManager.get(ctx).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE).firstOrNull()
                ?.let { putExtra(GoogleSignIn.EXTRA_EMAIL, it.name) }
            putExtra(GoogleSignIn.EXTRA_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())
        }

    fun signOut(): Task<Void?> {
        GoogleSignIn.store(ctx).edit().clear().commit()
        ctx.getSharedPreferences("gms_tokens", Context.MODE_PRIVATE).edit().clear().commit()
        return Tasks.forResult(null)
    }
}
