/*
 * Checks how the app starts against the test server api. A fresh launch registers and waits at the
 * gate until approval, a stored session goes straight to the dialer, and an unreachable server
 * shows its address in the waiting message.
 */
package com.cyvitix.staffcaller

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.cyvitix.staffcaller.ui.MainActivity
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class AppStartTest : AppTest() {

    @Test
    fun firstLaunchRegistersWaitsAtGateAndMovesToLoginOnApproval() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The gate's status line reports the registration result before any approval.
            compose.waitUntilAtLeastOneExists(hasText("Device: pending"), 10_000)
            compose.waitUntilAtLeastOneExists(hasText("Waiting for admin approval"))
            val uuid = app.store.deviceUuid!!
            // The key the server holds for this uuid matches the deviceKey saved locally.
            assertEquals(api.devices.getValue(uuid).key, app.store.deviceKey)
            assertEquals("pending", app.store.deviceStatus)
            // Approval on the server is what lets the gate's polling move on to login.
            api.approve(uuid)
            compose.waitUntilAtLeastOneExists(hasText("Staff login"), 10_000)
            assertEquals("approved", app.store.deviceStatus)
        }
    }

    @Test
    fun storedSessionGoesToDialerOnApproval() {
        api.logIn(app)
        val key = app.store.deviceKey
        launch("boot").use {
            compose.waitUntilAtLeastOneExists(hasText("Enter number"), 10_000)
            // The stored device credential is reused, not registered again.
            assertEquals(key, app.store.deviceKey)
            assertEquals(1, api.devices.size)
        }
    }

    @Test
    fun unreachableServerShowsErrorOnGate() {
        // Binding to port 0 and closing at once gives a local port with nothing listening, so
        // every connection to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The test points the app's API address at the dead port, and that address then appears in
        // the gate's status text.
        System.setProperty("staffcaller.api", "http://127.0.0.1:$closedPort")
        launch("gate").use {
            compose.waitUntilAtLeastOneExists(hasText("127.0.0.1:$closedPort", substring = true), 10_000)
            compose.waitUntilAtLeastOneExists(hasText("Waiting for admin approval"))
        }
    }
}
