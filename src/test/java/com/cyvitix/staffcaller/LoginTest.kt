/*
 * Tests the login flow and the secure store. It covers the credentials step and its refusal, the
 * face and location steps that finally store a session, the settings actions and logout, and what
 * SecureStore keeps across instances and after clearing the session. typeLogin fills both fields
 * by their labels and taps the login button. roleRequest is how the tests detect the dialer-role
 * prompt.
 */
package com.cyvitix.staffcaller

import android.app.role.RoleManager
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cyvitix.staffcaller.data.local.LookupCache
import com.cyvitix.staffcaller.data.local.SecureStore
import com.cyvitix.staffcaller.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
class LoginTest : AppTest() {

    private fun typeLogin(email: String, password: String) {
        compose.onNodeWithText("Work email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Log in securely").performClick()
    }

    /**
     * Robolectric's nextStartedActivityForResult removes the entry it returns, so a later call
     * sees only newer requests. onActivity runs the block on the activity before this method
     * returns.
     */
    private fun ActivityScenario<MainActivity>.roleRequest(): Intent? {
        var request: Intent? = null
        onActivity { request = shadowOf(it).nextStartedActivityForResult?.intent }
        return request
    }

    @Test
    fun credentialsStepShowsNextStepAndAsksForDialerRole() {
        api.registerApproved(app)
        launch("login").use { scenario ->
            typeLogin("  $EMAIL ", PASSWORD)
            // The credentials step ends with a message naming the next step, not with a session.
            compose.waitUntilAtLeastOneExists(hasText("Face + GPS step", substring = true), 10_000)
            val request = scenario.roleRequest()!!
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)
            assertEquals(RoleManager.ROLE_DIALER, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
        }
    }

    @Test
    fun refusedLoginShowsServerMessageAndAsksNothing() {
        api.registerApproved(app)
        launch("login").use { scenario ->
            typeLogin("nobody@acme.test", PASSWORD)
            compose.waitUntilAtLeastOneExists(hasText("Invalid email or password"), 10_000)
            // A refused login must not prompt for the dialer role.
            assertNull(scenario.roleRequest())
        }
    }

    @Test
    fun continueLeadsToDialerOnlyOnceLocationStepStoresSession() {
        api.registerApproved(app)
        launch("login").use {
            // No session exists yet, so Continue leaves the screen on login.
            compose.onNodeWithText("Continue (demo)").performClick()
            compose.onNodeWithText("Staff login").assertExists()
            // The server steps run directly here. Credentials give a pending token, and face turns
            // that token plus a selfie into a face token.
            val pending = app.api.credentials(EMAIL, PASSWORD).getString("pending_token")
            val face = app.api.face(pending, SELFIE)
            assertTrue(face.getBoolean("success"))
            // complete with an unknown token fails and leaves the store logged out.
            assertFalse(app.api.complete("stale", 51.5, -0.12, null).getBoolean("success"))
            assertFalse(app.store.isLoggedIn)
            // The real face token with coordinates succeeds and fills the staff fields in the
            // store.
            assertTrue(app.api.complete(face.getString("face_token"), 51.5, -0.12, 8f).getBoolean("success"))
            assertEquals("Asha Patel", app.store.staffName)
            assertEquals(41L, app.store.staffId)
            // Now that the store reports a login, Continue reaches the dialer.
            compose.onNodeWithText("Continue (demo)").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Enter number"))
        }
    }

    @Test
    fun settingsShowsDeviceAsksRoleClearsLookupsAndLogsOut() {
        api.logIn(app)
        // Seeds one cached lookup so the cache clear can be observed.
        runBlocking { app.db.lookup().upsert(LookupCache("5551230001", "{}", 1L)) }
        // With a stored session, boot passes the gate and lands on the dialer, whose header has
        // Settings.
        launch("boot").use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("Settings"), 10_000)
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Device: ${app.store.deviceUuid}").assertExists()
            compose.onNodeWithText("Status: approved").assertExists()
            compose.onNodeWithText("Set Acme as default dialer").performClick()
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, scenario.roleRequest()?.action)
            compose.onNodeWithText("Set device role (calls)").performClick()
            // The clear runs on the IO dispatcher, so the test polls until the row is gone.
            compose.waitUntil(5_000) { runBlocking { app.db.lookup().get("5551230001") } == null }
            val token = app.store.accessToken
            val key = app.store.deviceKey
            // Logout clears the session but keeps the device credential, and the route lands on
            // login.
            compose.onNodeWithText("Log out").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Staff login"), 10_000)
            assertFalse(app.store.isLoggedIn)
            assertNull(app.store.staffName)
            assertEquals(key, app.store.deviceKey)
            // The session has ended on the server too.
            app.store.accessToken = token
            assertEquals("Not logged in", app.api.lookupMobile("5551230001").getString("message"))
        }
    }

    @Test
    fun secureStoreKeepsValuesEncryptedAndClearSessionKeepsCredential() {
        app.store.deviceUuid = "dev-1"
        app.store.deviceKey = "key-1"
        app.store.accessToken = "tok-1"
        app.store.staffId = 41L
        // A second SecureStore over the same app reads back what the first one wrote.
        val again = SecureStore(app)
        assertEquals("dev-1", again.deviceUuid)
        assertEquals("tok-1", again.accessToken)
        assertEquals(41L, again.staffId)
        // Neither the token value nor the plain key name appears in the raw preferences.
        val raw = app.getSharedPreferences("kgs_caller_secure", 0).all.toString()
        assertFalse(raw.contains("tok-1") || raw.contains("device_uuid"))
        // clearSession drops the session, after which staffId reads back as 0, but it keeps
        // deviceKey.
        again.clearSession()
        assertFalse(again.isLoggedIn)
        assertEquals(0L, again.staffId)
        assertEquals("key-1", again.deviceKey)
        // A blank token also counts as logged out.
        again.accessToken = " "
        assertFalse(again.isLoggedIn)
    }
}
