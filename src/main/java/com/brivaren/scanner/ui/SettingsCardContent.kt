/*
 * Renders two parts of the Settings screen from values the caller holds: a Drive backup card
 * through the ColumnScope invoke operator, and a list of action and contact rows through Content.
 * Most inputs come in as Compose state holders, so reading them during composition redraws the
 * card whenever the caller changes the account, sync flag, sync message or checking flag. Clicks
 * hand work off rather than doing it here: sign-in goes through the supplied activity result
 * launcher, sync goes to doSync, sign-out only raises askSignOut, and the update check runs on
 * state.scope and writes its result back into AppState. Contact rows appear only for config fields
 * that are not blank.
 */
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
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivaren.scanner.remote.Api
import com.brivaren.scanner.remote.RemoteConfig
import com.brivaren.scanner.sync.GoogleAuth
import kotlinx.coroutines.launch

/**
 * Draws the Drive backup settings card from the remote config, the signed-in account and the sync
 * state (invoke), and
 * the rows card of the Settings screen (নোটিফিকেশন, আপডেট চেক করুন, শেয়ার করুন, …) plus the
 * contact links present in [config]. [checking] marks an update check in flight and drives the
 * "আপডেট চেক করুন" row's label.
 */
internal class SettingsCardContent(
    private val config: RemoteConfig,
    private val signInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val account: MutableState<String?>,
    private val syncing: State<Boolean>,
    private val syncMsg: MutableState<String>,
    private val state: AppState,
    private val askSignOut: MutableState<Boolean>,
    private val checking: MutableState<Boolean>,
) {
    /**
     * As an extension on ColumnScope, this can only be called where a ColumnScope receiver is in
     * scope, such as inside the caller's card column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            Text("Google Drive ব্যাকআপ", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))

            // return@Column leaves only this Column lambda, so the title stays visible while the
            // sign-in and sync controls are skipped.
            if (!config.features.driveSync) {
                Text("ব্যাকআপ এই মুহূর্তে বন্ধ আছে।", color = Color.Gray)
                return@Column
            }

            // A null account is treated as signed out; this card only reads account and never sets
            // it.
            if (account.value == null) {
                Text(
                    "Google দিয়ে লগইন করলে আপনার সব ডকুমেন্ট আপনার নিজের Google Drive-এ ব্যাকআপ থাকবে। নতুন ফোনে একই একাউন্টে লগইন করলে সব ফিরে আসবে।",
                    color = Color.DarkGray, fontSize = 14.sp
                )
                Spacer(Modifier.height(10.dp))
                // A new sign-in intent is built from GoogleAuth.client(context) on each click, and
                // the result goes to the launcher the caller registered.
                Button(onClick = {
                    signInLauncher.launch(GoogleAuth.client(context).signInIntent)
                }) { Text("Google দিয়ে লগইন করুন") }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.AccountCircle, contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    // The non-null assertion relies on this else branch following the null check
                    // on account.value in the same pass.
                    Text(account.value!!, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(6.dp))
                // An in-flight sync takes priority over the message; a blank message shows the
                // not-yet-synced text; otherwise the last message is shown as is.
                Text(
                    if (syncing.value) "সিংক চলছে…" else if (syncMsg.value.isBlank()) "এখনো সিংক হয়নি" else syncMsg.value,
                    color = Color.DarkGray, fontSize = 13.sp
                )
                Text("অ্যাপ খোলা থাকলে ও ব্যাকগ্রাউন্ডে প্রায় ১৫ মিনিট পর পর নিজে থেকেই সিংক হয়।",
                    color = Color.Gray, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // doSync receives state, context and syncMsg, and the button stays disabled
                    // while syncing reads true.
                    Button(
                        onClick = { doSync(state, context, syncMsg) },
                        enabled = !syncing.value
                    ) { Text("এখনই সিঙ্ক করুন") }
                    Spacer(Modifier.width(8.dp))
                    // Only raises the flag; no sign-out happens in this class.
                    OutlinedButton(onClick = { askSignOut.value = true }) {
                        Text("সাইন আউট", color = Color(0xFFC62828))
                    }
                }
            }
        }
    }

    /**
     * The ColumnScope comes in as a parameter, and with(card) makes it the receiver for the rows
     * below.
     */
    @Composable
    fun Content(card: ColumnScope) = with(card) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // remember(state) keeps the same lambda across recompositions while state is the same
            // object, so SettingRow gets a stable onClick.
            SettingRow(Icons.Default.Notifications, "নোটিফিকেশন",
                remember(state) { { state.push(Screen.Inbox) } })
            HorizontalDivider()
            // Recomputed on each composition from checking, so the label follows the flag set and
            // cleared in the click handler below.
            val refreshRowLabel =
                if (checking.value) "চেক করা হচ্ছে…" else "আপডেট চেক করুন"
            SettingRow(Icons.Default.Refresh, refreshRowLabel,
                remember(state, context) {
                    {
                        // Set before the coroutine starts, so the row label switches to the
                        // checking text at once.
                        checking.value = true
                        state.scope.launch {
                            val fresh = Api.fetchConfig(context)
                            checking.value = false
                            // A null fetch keeps the previous state.config, so the check below
                            // still uses the old config; for example, a stored update with
                            // versionCode 12 against a VERSION_CODE of 10 still shows the prompt
                            // while offline.
                            if (fresh != null) state.config = fresh
                            // An update is offered only when the config carries an update entry
                            // newer than this build; a null update falls through to the toast.
                            if (state.config.update?.let { it.versionCode > Api.VERSION_CODE } == true) {
                                // Clearing updateDismissed stops an earlier dismissal from hiding
                                // the new prompt.
                                state.updateDismissed = false; state.showUpdate = true
                            } else {
                                // Reached both on a failed fetch and on a successful fetch with no
                                // newer build; fresh decides which of the two messages is shown.
                                toast(
                                    context, if (fresh == null)
                                        "সার্ভারে সংযোগ করা যায়নি" else "আপনি সর্বশেষ ভার্সন ব্যবহার করছেন"
                                )
                            }
                        }
                    }
                })
            HorizontalDivider()
            // A blank config.shareText falls back to a line built from Api.base(context).
            SettingRow(Icons.Default.Share, "অ্যাপ শেয়ার করুন",
                remember(context, config) {
                    {
                        shareText(
                            context,
                            config.shareText.ifBlank { "Digital Scanner অ্যাপ ডাউনলোড করুন: ${Api.base(context)}" })
                    }
                })
            // Each contact row adds its divider only when its own field is not blank, so no
            // divider appears without a row after it.
            if (config.whatsapp.isNotBlank()) {
                HorizontalDivider()
                SettingRow(
                    Icons.Default.Call, "WhatsApp সাপোর্ট",
                    remember(context, config) {
                        {
                            // Keeps digits only: "0123-456" becomes "0123456".
                            val digits = config.whatsapp.filter { it.isDigit() }
                            // A leading zero gets "88" added in front: "0123456" becomes
                            // "880123456", while "4412" stays unchanged.
                            val bd = if (digits.startsWith("0")) "88$digits" else digits
                            openUrl(context, "https://wa.me/$bd")
                        }
                    })
            }
            // The configured value is opened as given, with no checks on its form.
            if (config.facebook.isNotBlank()) {
                HorizontalDivider()
                SettingRow(Icons.Default.Info, "Facebook পেজ",
                    remember(context, config) {
                        { openUrl(context, config.facebook) }
                    })
            }
            if (config.website.isNotBlank()) {
                HorizontalDivider()
                SettingRow(Icons.Default.Info, "ওয়েবসাইট",
                    remember(context, config) {
                        { openUrl(context, config.website) }
                    })
            }
            if (config.email.isNotBlank()) {
                HorizontalDivider()
                // The address serves as the row label, and a click opens it as a mailto: URI.
                SettingRow(Icons.Default.Email, config.email,
                    remember(context, config) {
                        { openUrl(context, "mailto:${config.email}") }
                    })
            }
        }
    }
}
