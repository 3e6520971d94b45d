/*
 * Sends the trimmed email and the untrimmed password to the API, then reports the result through
 * msg, switching to the main dispatcher for every state write. Only a true success flag leads to
 * onNeedDialerRole.
 */
package com.cyvitix.staffcaller.ui

import androidx.compose.runtime.MutableState
import com.cyvitix.staffcaller.CallerApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginAttempt(
    app: CallerApp,
    email: MutableState<String>,
    password: MutableState<String>,
    msg: MutableState<String>,
    onNeedDialerRole: () -> Unit
) {
    try {
        val cred = app.api.credentials(email.value.trim(), password.value)
        if (!cred.optBoolean("success")) {
            withContext(Dispatchers.Main) { msg.value = cred.optString("message", "Login failed") }
            return
        }
        withContext(Dispatchers.Main) {
            msg.value = "Face + GPS step: use production camera flow next. Pending OK."
            onNeedDialerRole()
        }
    } catch (e: Exception) {
        // Exceptions from the request appear as their message in msg.
        withContext(Dispatchers.Main) { msg.value = e.message ?: "Error" }
    }
}
