package com.brivaren.scanner.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.sync.GoogleAuth

/**
 * The "সাইন আউট" text button that confirms the sign-out dialog of the Settings screen.
 * On confirm it dismisses the dialog ([askSignOut]), signs out of Google, clears the stored
 * sync account and message, and resets [account] and [syncMsg].
 */
internal class SignOutButton(
    private val context: Context,
    private val askSignOut: MutableState<Boolean>,
    private val account: MutableState<String?>,
    private val syncMsg: MutableState<String>,
) {
    @Composable
    fun Content() {
        TextButton(
            remember(context) {
                {
                    // The dialog closes first, before the sign-out calls run.
                    askSignOut.value = false
                    GoogleAuth.client(context).signOut()
                    // Empty strings are stored rather than removing the keys; this clears the
                    // saved account and the last sync message.
                    Prefs.putString(context, "sync_account", "")
                    Prefs.putString(context, "last_sync_msg", "")
                    // Resetting the in-memory state updates the screen at once, without waiting to
                    // reread Prefs.
                    account.value = null; syncMsg.value = ""
                }
            },
        ) { Text("সাইন আউট", color = MaterialTheme.colorScheme.error) }
    }
}
