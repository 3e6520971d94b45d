/*
 * Logs out through the API, ignoring any failure, then moves the route back to login on the main
 * thread.
 */
package com.cyvitix.staffcaller.ui

import androidx.compose.runtime.MutableState

import com.cyvitix.staffcaller.CallerApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun appRootLogout(
  app: CallerApp,
  route: MutableState<String>,
) {
  runCatching { app.api.logout(null) }
  withContext(Dispatchers.Main) { route.value = "login" }
}
