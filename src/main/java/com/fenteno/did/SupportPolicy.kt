package com.fenteno.did

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.mutableIntStateOf

/** The user's consent to unattended remote support. */
object SupportPolicy {
    /** Bumped on every change, so that composables reading the consent recompose. */
    val changes = mutableIntStateOf(0)

    private fun preferences(context: Context) = context.getSharedPreferences("support-policy", Context.MODE_PRIVATE)

    fun consent(context: Context) = record(context, true)

    fun revoke(context: Context) = record(context, false)

    private fun record(context: Context, value: Boolean) {
        preferences(context).edit().putBoolean("consent", value).commit()
        changes.intValue += 1
    }

    fun consented(context: Context) = preferences(context).getBoolean("consent", false)

    /** Consent is recorded and the app's accessibility service is enabled in the system settings. */
    fun ready(context: Context): Boolean {
        val service = ComponentName(context, SupportAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            .split(':').mapNotNull { ComponentName.unflattenFromString(it) }
        return consented(context) && service in enabled
    }
}
