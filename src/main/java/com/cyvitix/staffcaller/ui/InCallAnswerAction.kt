/*
 * Exposes CallManager.answer as a singleton no-argument function object.
 */
package com.cyvitix.staffcaller.ui

import com.cyvitix.staffcaller.telecom.CallManager

object InCallAnswerAction : () -> Unit {
  override fun invoke() {
    CallManager.answer()
  }
}
