/*
 * Exercises calls from end to end. telecomCall builds Call objects whose requests to Telecom are
 * captured by method name in telecom, so each test can assert the exact sequence the UI triggered.
 * The tests cover dialer masking and the eight-character minimum, lookup on the call screen, how
 * CallerInCallService opens MainActivity and tracks the active call, and how
 * CallerConnectionService treats new connections.
 */
package com.cyvitix.staffcaller

import android.net.Uri
import android.telecom.Call
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.InCallAdapter
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.android.internal.telecom.IInCallAdapter
import com.cyvitix.staffcaller.telecom.CallManager
import com.cyvitix.staffcaller.telecom.CallerConnectionService
import com.cyvitix.staffcaller.telecom.CallerInCallService
import com.cyvitix.staffcaller.ui.MainActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@OptIn(ExperimentalTestApi::class)
class CallsTest : AppTest() {
    /** What the app asked Telecom to do with its calls. */
    private val telecom = mutableListOf<String>()

    /** A Call as Telecom hands it in, whose requests to Telecom are recorded. */
    private fun telecomCall(number: String, direction: Int): Call {
        // Call has no public constructor, so the Robolectric shadow creates the instance.
        val call = Shadow.newInstanceOf(Call::class.java)
        shadowOf(call).setDetails(
            CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:$number")).setCallDirection(direction).build()
        )
        // A dynamic proxy implements the binder interface. Every method call, whatever its
        // arguments, appends the method's name to telecom and returns null.
        val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, _ ->
            telecom += method.name
            null
        }
        // InCallAdapter's constructor is not public, so it is called reflectively with the proxy.
        // Call then sends answer, reject and disconnect requests through it.
        shadowOf(call).setInCallAdapter(
            ReflectionHelpers.callConstructor(InCallAdapter::class.java, ClassParameter.from(IInCallAdapter::class.java, recorder))
        )
        return call
    }

    /**
     * Requiring a click action limits the match to keypad buttons, not any other text with the
     * same label.
     */
    private fun press(keys: String) = keys.forEach {
        compose.onNode(hasText(it.toString()) and hasClickAction()).performClick()
    }

    @Test
    fun dialerMasksDigitsGoesBackAndCallsFromEightDigits() {
        // The device is approved but nobody is logged in.
        api.registerApproved(app)
        launch("dialer").use {
            compose.onNodeWithText("Enter number").assertExists()
            press("55512300")
            // Eight characters show as four dots followed by the last four, 2300.
            compose.onNodeWithText("••••2300").assertExists()
            // Back removes the final 0, leaving 5551230, which is shown as •••1230.
            compose.onNodeWithText("Back").performClick()
            compose.onNodeWithText("•••1230").assertExists()
            // With seven characters Call is ignored, so the dialer and its masked entry stay.
            compose.onNodeWithText("Call").performClick()
            compose.onNodeWithText("•••1230").assertExists()
            // Adding 9 makes 55512309, which is eight characters, so the next Call goes through.
            press("9")
            compose.onNodeWithText("Call").performClick()
            compose.waitUntilAtLeastOneExists(hasText("End call"))
            compose.onNodeWithText("••••2309").assertExists()
            // Logged out, the end of the call leads back to the gate, whose check finds the
            // device approved and moves on to the login.
            compose.onNodeWithText("End call").performClick()
            compose.waitUntilAtLeastOneExists(hasText("Staff login"), 10_000)
        }
    }

    @Test
    fun inCallLookupShowsDirectoryEntryOrNotRegisteredAndEndCallHangsUp() {
        api.logIn(app)
        // Adding the call to the service makes it CallManager.active, the call that End call
        // disconnects.
        Robolectric.setupService(CallerInCallService::class.java)
            .onCallAdded(telecomCall("+15551230001", Call.Details.DIRECTION_OUTGOING))
        launch("incall", "+15551230001").use {
            compose.waitUntilAtLeastOneExists(hasText("Dana Whitfield"), 10_000)
            compose.onNodeWithText("+1 555-123-0001").assertExists()
            compose.onNodeWithText("End call").performClick()
            // Exactly one request reached Telecom.
            assertEquals(listOf("disconnectCall"), telecom)
            // Logged in, the end of the call returns to the dialer.
            compose.waitUntilAtLeastOneExists(hasText("Enter number"))
        }
        // No call was added for this number, but the lookup still runs. An unknown number keeps
        // its masked form as the subtitle.
        launch("incall", "5559876543").use {
            compose.waitUntilAtLeastOneExists(hasText("Not registered"), 10_000)
            compose.onNodeWithText("••••••6543").assertExists()
        }
    }

    @Test
    fun incomingCallOpensIncomingScreenWhereAcceptAnswersAndRejectRejects() {
        api.logIn(app)
        val service = Robolectric.setupService(CallerInCallService::class.java)
        val call = telecomCall("+15551230001", Call.Details.DIRECTION_INCOMING)
        service.onCallAdded(call)
        // onCallAdded keeps the call as active and starts MainActivity with route incoming and the
        // raw number as peer.
        assertSame(call, CallManager.active)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("incoming", intent.getStringExtra("route"))
        assertEquals("+15551230001", intent.getStringExtra("peer"))
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitUntilAtLeastOneExists(hasText("Dana Whitfield"), 10_000)
            compose.onNodeWithText("Accept").performClick()
            assertEquals(listOf("answerCall"), telecom)
            // The answered call goes on as a live call that End call hangs up.
            compose.waitUntilAtLeastOneExists(hasText("End call"))
            compose.onNodeWithText("End call").performClick()
            assertEquals(listOf("answerCall", "disconnectCall"), telecom)
            compose.waitUntilAtLeastOneExists(hasText("Enter number"))
        }
        // The first call is still active, since it was never removed, so Reject reaches it and
        // records rejectCall.
        launch("incoming", "+15551230001").use {
            compose.onNodeWithText("Reject").performClick()
            assertEquals(listOf("answerCall", "disconnectCall", "rejectCall"), telecom)
            compose.waitUntilAtLeastOneExists(hasText("Enter number"))
        }
        val outgoing = telecomCall("+15550000000", Call.Details.DIRECTION_OUTGOING)
        service.onCallAdded(outgoing)
        // An outgoing call opens the activity on incall instead.
        assertEquals("incall", shadowOf(app).nextStartedActivity.getStringExtra("route"))
        // Removing the older call leaves the newer one attached.
        service.onCallRemoved(call)
        assertSame(outgoing, CallManager.active)
        service.onCallRemoved(outgoing)
        assertNull(CallManager.active)
    }

    @Test
    fun connectionServiceEndsOutgoingConnectionsAndRingsIncomingOnes() {
        val service = Robolectric.setupService(CallerConnectionService::class.java)
        // Null request and account are accepted. Outgoing connections come back already
        // disconnected with a LOCAL cause, while incoming ones are left ringing.
        val outgoing = service.onCreateOutgoingConnection(null, null)
        assertEquals(Connection.STATE_DISCONNECTED, outgoing.state)
        assertEquals(DisconnectCause.LOCAL, outgoing.disconnectCause.code)
        assertEquals(Connection.STATE_RINGING, service.onCreateIncomingConnection(null, null).state)
    }
}
