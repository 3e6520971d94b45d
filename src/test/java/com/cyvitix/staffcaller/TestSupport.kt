/*
 * Gives Robolectric tests of the caller app a shared setup: each AppTest instance starts a staff
 * API server on a free loopback port and sets the staffcaller.api property to its URL. logIn
 * builds on registerApproved and passes each token it gets back into the next call, so the
 * credential, face and completion steps must run in that order. launch starts MainActivity with
 * route and peer extras.
 */
package com.cyvitix.staffcaller

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cyvitix.staffcaller.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StaffApiStub

const val EMAIL = "asha.patel@acme.test"
const val PASSWORD = "harbour-7"
const val SELFIE = "data:image/jpeg;base64,AAAA"

/** Starts the stand-in staff API and points StaffApi at it. */
fun startStaffApi() = StaffApiStub().also { System.setProperty("staffcaller.api", it.url) }

/** Registers this device through StaffApi and has the stand-in's admin approve it. */
fun StaffApiStub.registerApproved(app: CallerApp) {
    app.api.registerDevice(null, "Pixel", "Google", 35, "0.1.0")
    approve(app.store.deviceUuid!!)
}

/** The three login steps through StaffApi. */
fun StaffApiStub.logIn(app: CallerApp) {
    registerApproved(app)
    val pending = app.api.credentials(EMAIL, PASSWORD).getString("pending_token")
    val face = app.api.face(pending, SELFIE).getString("face_token")
    app.api.complete(face, 51.5, -0.12, 8f)
}

/** Opens MainActivity the way CallerInCallService does, with a route and a peer. */
fun launch(route: String, peer: String = ""): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .putExtra("route", route).putExtra("peer", peer)
)

/** The app under Robolectric with the stand-in staff API running. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    // JUnit makes a new instance for each test, so each test gets its own server, and stopStaffApi
    // closes it afterwards.
    val api = startStaffApi()
    val app get() = CallerApp.instance

    @After fun stopStaffApi() = api.close()
}
