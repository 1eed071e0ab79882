package com.brivaren.scanner.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivaren.scanner.remote.RemoteConfig
import com.brivaren.scanner.sync.GoogleAuth

/**
 * Draws the Drive backup settings card from the remote config, the signed-in account and the sync
 * state.
 */
private class SettingsCardContent(
    private val config: RemoteConfig,
    private val signInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val account: MutableState<String?>,
    private val syncing: State<Boolean>,
    private val syncMsg: MutableState<String>,
    private val appState: AppState,
    private val askSignOut: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            Text("Google Drive ব্যাকআপ", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))

            // When remote config turns drive sync off, the card shows only the title and a notice,
            // with no login or sync controls, even if an account is already signed in.
            if (!config.features.driveSync) {
                Text("ব্যাকআপ এই মুহূর্তে বন্ধ আছে।", color = Color.Gray)
                // Returns from the Column lambda only, so the title and spacer above are still
                // drawn.
                return@Column
            }

            if (account.value == null) {
                Text(
                    "Google দিয়ে লগইন করলে আপনার সব ডকুমেন্ট আপনার নিজের Google Drive-এ ব্যাকআপ থাকবে। নতুন ফোনে একই একাউন্টে লগইন করলে সব ফিরে আসবে।",
                    color = Color.DarkGray, fontSize = 14.sp
                )
                Spacer(Modifier.height(10.dp))
                // The sign-in result comes back through signInLauncher, so this click does not set
                // account itself.
                Button(onClick = {
                    signInLauncher.launch(GoogleAuth.client(context).signInIntent)
                }) { Text("Google দিয়ে লগইন করুন") }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.AccountCircle, contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    // Non-null here because this branch runs only when account.value is not null,
                    // and both reads happen in the same composition.
                    Text(account.value!!, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(6.dp))
                // The running state wins over any saved message, and a blank message counts as
                // never synced.
                Text(
                    if (syncing.value) "সিংক চলছে…" else if (syncMsg.value.isBlank()) "এখনো সিংক হয়নি" else syncMsg.value,
                    color = Color.DarkGray, fontSize = 13.sp
                )
                Text("অ্যাপ খোলা থাকলে ও ব্যাকগ্রাউন্ডে প্রায় ১৫ মিনিট পর পর নিজে থেকেই সিংক হয়।",
                    color = Color.Gray, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Disabled while syncing, so a manual sync cannot start while one is already
                    // running.
                    Button(
                        onClick = { doSync(appState, context, syncMsg) },
                        enabled = !syncing.value
                    ) { Text("এখনই সিঙ্ক করুন") }
                    Spacer(Modifier.width(8.dp))
                    // Only raises a flag; the sign-out itself is left to whoever watches
                    // askSignOut, which lets a confirmation step come first.
                    OutlinedButton(onClick = { askSignOut.value = true }) {
                        Text("সাইন আউট", color = Color(0xFFC62828))
                    }
                }
            }
        }
    }
}
