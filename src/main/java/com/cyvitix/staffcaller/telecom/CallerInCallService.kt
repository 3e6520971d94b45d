package com.cyvitix.staffcaller.telecom

import android.content.Intent
import android.telecom.Call
import android.telecom.InCallService
import com.cyvitix.staffcaller.ui.MainActivity

/**
 * InCallService that records each added call in [CallManager] and opens
 * [MainActivity] on the incoming or in-call screen for it.
 */
class CallerInCallService : InCallService() {

    override fun onCallAdded(call: Call) {
        // Attached before the activity starts, so the UI finds the call.
        CallManager.attach(this, call)
        // "tel:+15551234" gives "+15551234". This is empty when details or handle is null.
        val number = call.details?.handle?.schemeSpecificPart.orEmpty()
        // Incoming vs live: the call direction tells whether the call is incoming.
        val incoming = call.details?.callDirection == Call.Details.DIRECTION_INCOMING
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service. SINGLE_TOP reuses an
            // existing top MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("route", if (incoming) "incoming" else "incall")
            putExtra("peer", number)
        }
        startActivity(intent)
    }

    override fun onCallRemoved(call: Call) {
        CallManager.detach(call)
    }
}
