/*
 * Answers each Telecom connection request with an anonymous Connection subclass that overrides
 * nothing, so the state changes made here are all it does.
 */
package com.cyvitix.staffcaller.telecom

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle

/**
 * Connection service that places no calls itself: outgoing connections are
 * disconnected right away, incoming ones are left ringing.
 */
class CallerConnectionService : ConnectionService() {

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // The connection is marked dialing, then disconnected with cause LOCAL and destroyed
        // before Telecom receives it, so the outgoing attempt ends at once.
        return object : Connection() {}.apply {
            setDialing()
            setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
            destroy()
        }
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        // It stays ringing, with no answer or reject handler overridden.
        return object : Connection() {}.apply { setRinging() }
    }
}
