/*
 * Keeps the current Telecom call, and the service that reported it, in one process-wide place;
 * answer, reject and hangup do nothing when no call is held.
 */
package com.cyvitix.staffcaller.telecom

import android.telecom.Call
import android.telecom.InCallService
import android.telecom.VideoProfile

/** Holds the currently active Telecom call so the UI can answer/reject/hang up. */
object CallManager {
    @Volatile var active: Call? = null
        private set
    @Volatile var service: InCallService? = null
        private set

    fun attach(svc: InCallService, call: Call) {
        service = svc; active = call
    }
    /**
     * A removed call clears the slot only if it is the one currently held.
     */
    fun detach(call: Call) { if (active == call) active = null }

    fun answer() { active?.answer(VideoProfile.STATE_AUDIO_ONLY) }
    fun reject() { active?.reject(false, null) }
    fun hangup() { active?.disconnect() }
}
