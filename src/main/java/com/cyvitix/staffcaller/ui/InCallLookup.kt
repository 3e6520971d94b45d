/*
 * Looks up a peer number through the API and sets the title and subtitle on the main thread.
 */
package com.cyvitix.staffcaller.ui

import androidx.compose.runtime.MutableState

import com.cyvitix.staffcaller.CallerApp
import com.cyvitix.staffcaller.util.PhoneUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun inCallLookup(
  app: CallerApp,
  peer: String,
  title: MutableState<String>,
  subtitle: MutableState<String>,
) {
  // Any failure is swallowed, leaving both values unchanged.
  runCatching {
    val look = app.api.lookupMobile(peer)
    withContext(Dispatchers.Main) {
      val name =
        if (look.optBoolean("found")) {
          look.optString("name")
        } else {
          "Not registered"
        }
      title.value = name
      // Without display_mobile, shows the peer masked by PhoneUtil.maskLast4.
      subtitle.value = look.optString("display_mobile", PhoneUtil.maskLast4(peer))
    }
  }
}
