package com.brivaren.scanner.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.brivaren.scanner.remote.Api
import com.brivaren.scanner.remote.RemoteConfig
import kotlinx.coroutines.launch

/**
 * The rows card of the Settings screen (নোটিফিকেশন, আপডেট চেক করুন, শেয়ার করুন, …) plus the
 * contact links present in [config]. [checking] marks an update check in flight and drives the
 * "আপডেট চেক করুন" row's label.
 */
private class SettingsCardContent(
    private val state: AppState,
    private val context: Context,
    private val config: RemoteConfig,
    private val checking: MutableState<Boolean>,
) {
    @Composable
    fun Content(card: ColumnScope) = with(card) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            SettingRow(Icons.Default.Notifications, "নোটিফিকেশন",
                remember(state) { { state.push(Screen.Inbox) } })
            HorizontalDivider()
            val refreshRowLabel =
                if (checking.value) "চেক করা হচ্ছে…" else "আপডেট চেক করুন"
            SettingRow(Icons.Default.Refresh, refreshRowLabel,
                remember(state, context) {
                    {
                        // Set before launching so the row reads "চেক করা হচ্ছে…" for the whole
                        // fetch; it is cleared once the fetch returns, whether or not it
                        // succeeded.
                        checking.value = true
                        state.scope.launch {
                            val fresh = Api.fetchConfig(context)
                            checking.value = false
                            // A failed fetch (null) keeps the previous config, so the update check
                            // below still runs against the last known config.
                            if (fresh != null) state.config = fresh
                            // An update is offered only when the config carries an update entry
                            // with versionCode above 1; a null update falls through to the toast.
                            if (state.config.update?.let { it.versionCode > 1 } == true) {
                                // Clearing updateDismissed lets the prompt show again even if the
                                // user dismissed it earlier.
                                state.updateDismissed = false; state.showUpdate = true
                            } else {
                                // The toast tells apart a failed fetch from a successful one that
                                // offered no update.
                                toast(
                                    context, if (fresh == null)
                                        "সার্ভারে সংযোগ করা যায়নি" else "আপনি সর্বশেষ ভার্সন ব্যবহার করছেন"
                                )
                            }
                        }
                    }
                })
            HorizontalDivider()
            SettingRow(Icons.Default.Share, "অ্যাপ শেয়ার করুন",
                remember(context, config) {
                    {
                        // A blank shareText falls back to a message built from the API base
                        // address.
                        shareText(
                            context,
                            config.shareText.ifBlank { "Digital Scanner অ্যাপ ডাউনলোড করুন: ${Api.base(context)}" })
                    }
                })
            if (config.whatsapp.isNotBlank()) {
                HorizontalDivider()
                SettingRow(
                    Icons.Default.Call, "WhatsApp সাপোর্ট",
                    remember(context, config) {
                        {
                            // Only digits are kept, so spaces, dashes and a leading "+" are
                            // dropped. For example, "+880 1712-345678" becomes "8801712345678".
                            val digits = config.whatsapp.filter { it.isDigit() }
                            // A number with a leading 0 gets the 88 prefix, so "01712345678"
                            // becomes "8801712345678"; numbers already carrying the prefix pass
                            // through unchanged.
                            val bd = if (digits.startsWith("0")) "88$digits" else digits
                            openUrl(context, "https://wa.me/$bd")
                        }
                    })
            }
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
                SettingRow(Icons.Default.Email, config.email,
                    remember(context, config) {
                        { openUrl(context, "mailto:${config.email}") }
                    })
            }
        }
    }
}
