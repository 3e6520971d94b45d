/*
 * Starts the Compose UI from the launching intent's extras and provides the dialer-role request
 * that the login and settings screens trigger through AppRoot.
 */
package com.cyvitix.staffcaller.ui

import android.app.role.RoleManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Hosts AppRoot on the route and peer that CallerInCallService puts ("boot" and "" when absent). */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without extras, such as one from the home screen, starts at boot with no peer,
        // so the approval check runs first.
        val route = intent.getStringExtra("route") ?: "boot"
        val peer = intent.getStringExtra("peer") ?: ""
        setContent { AppRoot(route, peer, this) }
    }

    /** Asks the system to make this app the default dialer. */
    fun requestDefaultDialer() {
        // The system role prompt is started for a result tagged REQUEST_DIALER_ROLE.
        val roles = getSystemService(ROLE_SERVICE) as RoleManager
        @Suppress("DEPRECATION")
        startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_DIALER), REQUEST_DIALER_ROLE)
    }

    private companion object {
        const val REQUEST_DIALER_ROLE = 1
    }
}
