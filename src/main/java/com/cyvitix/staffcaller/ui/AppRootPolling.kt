/*
 * Registers the device when its stored uuid or key is missing, then polls its status and shows it
 * in the status message until approval moves the route to dialer or login, depending on whether
 * the store reports a logged-in user.
 */
package com.cyvitix.staffcaller.ui

import android.os.Build

import androidx.compose.runtime.MutableState

import com.cyvitix.staffcaller.CallerApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun appRootPolling(
  app: CallerApp,
  statusMsg: MutableState<String>,
  route: MutableState<String>,
) {
  try {
    if (app.store.deviceUuid.isNullOrBlank() || app.store.deviceKey.isNullOrBlank()) {
      app.api.registerDevice(
        uuid = null,
        model = Build.MODEL,
        brand = Build.BRAND,
        sdk = Build.VERSION.SDK_INT,
        appVersion = "0.1.0",
      )
    }
    // Poll every 4 seconds until the device has been approved.
    while (true) {
      val st = app.api.deviceStatus()
      val status = st.optString("status")
      withContext(Dispatchers.Main) {
        statusMsg.value = "Device: $status"
        if (status == "approved") {
          route.value = if (app.store.isLoggedIn) "dialer" else "login"
        }
      }
      if (status == "approved") break
      delay(4000)
    }
  } catch (e: Exception) {
    // Any failure, registration included, ends polling for good and shows the exception message.
    withContext(Dispatchers.Main) { statusMsg.value = e.message ?: "Network error" }
  }
}
