/*
 * Drives the whole caller UI from one route string held in AppRoot. Each route picks a screen, and
 * screens change the route only through callbacks that AppRoot hands them. Network, database and
 * telecom work runs in helper functions on Dispatchers.IO. Those helpers receive the MutableState
 * objects themselves and write results back into them, so a screen recomposes when a helper sets
 * its status, title or text. The boot and gate routes start the approval wait. The end of a call
 * and logout pick the next route from the store's login state.
 */
package com.cyvitix.staffcaller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvitix.staffcaller.CallerApp
import com.cyvitix.staffcaller.telecom.CallManager
import com.cyvitix.staffcaller.util.PhoneUtil

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accent colour for primary buttons, Accept, the dialer header and the waiting screen's
 * sub-heading.
 */
private val BrandGreen = Color(0xFF0B6E4F)

/**
 * Text colour for titles, the dialed number and keypad labels.
 */
private val BrandInk = Color(0xFF102A43)

/**
 * Top colour of the root background gradient, which fades to white.
 */
private val Cream = Color(0xFFF3F7F4)

/**
 * Holds the route and the peer number for the session and maps each route to a screen.
 * MainActivity passes its intent extras as initialRoute and peerNumber, and passes itself as
 * activity so that screens can ask for the dialer role through it.
 */
@Composable
fun AppRoot(
    initialRoute: String,
    peerNumber: String,
    activity: MainActivity
) {
    // The application singleton. Its store's isLoggedIn decides whether a finished call returns to
    // the dialer or to the gate.
    val app = CallerApp.instance
    // Neither remember has a key, so initialRoute and peerNumber seed the state only on first
    // composition. Later changes to those parameters are ignored.
    val routeState = remember { mutableStateOf(initialRoute) }
    // routeState is kept as an object so helpers running on other threads can write it. route is
    // the delegated view of it used inside this composable.
    var route by routeState
    // Number shown on the call screen. The dialer overwrites it before switching to incall.
    var peer by remember { mutableStateOf(peerNumber) }
    // Status line for the waiting screen. Among the shown code, only appRootPolling writes it.
    val statusMsgState = remember { mutableStateOf("") }
    val statusMsg by statusMsgState
    // Scope tied to AppRoot's composition. Logout runs in it, so replacing the settings screen
    // does not cancel the logout.
    val scope = rememberCoroutineScope()

    // Only the boot and gate routes wait for the device to be approved.
    val waitsForApproval = route == "boot" || route == "gate"
    // The key is the boolean, not the route. Moving from boot to gate, including the write inside
    // this effect, keeps the key true and does not restart or cancel the effect. The key flips
    // only when the route crosses between a waiting and a non-waiting screen, and that cancels the
    // effect along with its IO work.
    LaunchedEffect(waitsForApproval) {
        // The check reruns each time route enters boot or gate, as when a call ends logged out.
        // Any other route, such as "incall" or "login", skips the approval wait. "boot" is
        // rewritten to "gate" first so the waiting screen shows while the check runs.
        if (!waitsForApproval) return@LaunchedEffect
        route = "gate"
        // appRootPolling runs off the main thread. It moves the UI only by setting statusMsg and
        // route through these states.
        withContext(Dispatchers.IO) {
            // Approval moves the route on, to login or to the dialer when a session is already
            // stored. That flips the key and ends this effect. If the server cannot be reached,
            // the error text lands in statusMsg, as AppStartTest checks.
            appRootPolling(
                app,
                statusMsg = statusMsgState,
                route = routeState
            )
        }
    }

    // The gradient runs top to bottom, from Cream to white, behind every screen.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Cream, Color.White)))
    ) {
        // Unknown route strings, "boot" included, fall through to the waiting screen.
        when (route) {
            "login" -> LoginScreen(onLoggedIn = { route = "dialer" }, onNeedDialerRole = { activity.requestDefaultDialer() })
            "dialer" -> DialerScreen(
                onSettings = { route = "settings" },
                onReports = { route = "reports" },
                onCall = { num ->
                    peer = num
                    route = "incall"
                }
            )
            "gate" -> WaitingGate(statusMsg)
            "incall", "incoming" -> InCallScreen(peer, incoming = route == "incoming", onAccept = { route = "incall" }, onDone = {
                route = if (app.store.isLoggedIn) "dialer" else "gate"
            })
            "settings" -> SettingsScreen(
                onBack = { route = "dialer" },
                onLogout = {
                    scope.launch(Dispatchers.IO) {
                        // The logout work runs on the IO dispatcher, and appRootLogout chooses the
                        // next route.
                        appRootLogout(app, route = routeState)
                    }
                },
                onDialerRole = { activity.requestDefaultDialer() }
            )
            "reports" -> ReportsScreen(onBack = { route = "dialer" })
            else -> WaitingGate(statusMsg)
        }
    }
}

/**
 * Static waiting screen in which only statusMsg varies. The text the approval check writes is the
 * only visible sign of progress or failure, such as an unreachable server address.
 */
@Composable
fun WaitingGate(statusMsg: String) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Acme Staff Caller", color = BrandInk, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("Waiting for admin approval", color = BrandGreen, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // An empty statusMsg renders as a blank line under the heading.
        Text(statusMsg, color = Color.Gray)
    }
}

/**
 * Collects email and password and hands both states to loginAttempt. A successful credentials step
 * does not leave this screen. As LoginTest shows, it reports the next step in msg and asks for the
 * dialer role, and a session exists only after the later face and location steps. After that,
 * Continue leads on.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onNeedDialerRole: () -> Unit) {
    val app = CallerApp.instance
    // The states, not their values, go to loginAttempt, so it reads the fields when it runs and
    // can write msg from the IO thread.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val msgState = remember { mutableStateOf("") }
    val msg by msgState
    // Scope tied to this screen, so leaving login cancels an attempt that is still running.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("Staff login", color = BrandInk, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // The raw text is kept as typed. LoginTest shows that an email padded with spaces still
        // passes the credentials step.
        OutlinedTextField(
            value = email, onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Work email") }
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Password") }
        )
        Spacer(Modifier.height(12.dp))
        // Stays empty until loginAttempt writes a result, such as the server's refusal message.
        Text(msg, color = Color.Gray)
        Button(
            onClick = {
                scope.launch(Dispatchers.IO) {
                    // Login runs on the IO dispatcher. Results reach the screen only through msg,
                    // and onNeedDialerRole is handed the role request.
                    loginAttempt(
                        app, emailState, passwordState,
                        msg = msgState,
                        onNeedDialerRole = onNeedDialerRole
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BrandGreen)
        ) { Text("Log in securely") }
        // This moves to the dialer only when the store already reports a login. Otherwise the tap
        // does nothing.
        TextButton(onClick = { if (app.store.isLoggedIn) onLoggedIn() }) { Text("Continue (demo)") }
    }
}

/**
 * Builds the number from keypad taps in local state and passes it to onCall only once it has at
 * least eight characters. The remembered digits are dropped when the route leaves the dialer, so
 * each visit starts empty.
 */
@Composable
fun DialerScreen(onSettings: () -> Unit, onReports: () -> Unit, onCall: (String) -> Unit) {
    // Raw keypad text. Any * or # typed here counts toward the eight-character minimum.
    var digits by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Top) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Acme", color = BrandGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Row {
                TextButton(onClick = onReports) { Text("Reports") }
                TextButton(onClick = onSettings) { Text("Settings") }
            }
        }
        Spacer(Modifier.height(24.dp))
        // Only the masked form is shown. The raw digits stay in digits for the call.
        Text(
            if (digits.isEmpty()) "Enter number" else PhoneUtil.maskLast4(digits),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = BrandInk,
            fontSize = 32.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.height(20.dp))
        // Rows follow the phone keypad order. "*" and "#" are appended as typed.
        val keys = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("*", "0", "#")
        )
        // Each row becomes an evenly spaced Row, and each key becomes a button that appends its
        // own label.
        keys.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                row.forEach { k ->
                    Button(
                        onClick = { digits += k },
                        modifier = Modifier.padding(6.dp).height(64.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFE7F2EC),
                            contentColor = BrandInk
                        )
                    ) { Text(k, fontSize = 22.sp) }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each tap removes one character, and an empty entry stays unchanged.
            TextButton(onClick = { if (digits.isNotEmpty()) digits = digits.dropLast(1) }) { Text("Back") }
            // Fewer than eight characters make the tap do nothing. For example, 5551230 (seven)
            // stays on the dialer, while 55512309 (eight) calls.
            Button(
                onClick = { if (digits.length >= 8) onCall(digits) },
                colors = ButtonDefaults.buttonColors(containerColor = BrandGreen)
            ) { Text("Call") }
        }
    }
}

/**
 * Shows one call with peer. The incoming flag chooses between Accept and Reject for a ringing call
 * and End call for a live one. Lookup can replace the starting texts: a directory entry gives a
 * name and a formatted number, and an unknown number gives Not registered while the masked number
 * stays as the subtitle, as CallsTest expects.
 */
@Composable
fun InCallScreen(peer: String, incoming: Boolean, onAccept: () -> Unit, onDone: () -> Unit) {
    val app = CallerApp.instance
    // Initial texts come from the direction and the masked number. inCallLookup may replace both.
    val titleState = remember { mutableStateOf(if (incoming) "Incoming…" else "Calling…") }
    val title by titleState
    // For 5559876543 the subtitle starts as ••••••6543.
    val subtitleState = remember { mutableStateOf(PhoneUtil.maskLast4(peer)) }
    val subtitle by subtitleState

    // Keyed on peer, so setup reruns if the number changes. title and subtitle keep their last
    // values rather than resetting.
    LaunchedEffect(peer) {
        // The lookup writes titleState and subtitleState from the IO thread, and the Text nodes
        // below recompose when they change.
        withContext(Dispatchers.IO) {
            inCallLookup(app, peer,
                title = titleState,
                subtitle = subtitleState
            )
        }
    }

    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = BrandInk, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = Color.Gray, fontSize = 18.sp)
        Spacer(Modifier.height(32.dp))
        // Accept changes the route from incoming to incall. Both routes use the same when branch,
        // so this composable stays in composition: the remembered title and subtitle remain, the
        // lookup does not rerun, and only the buttons change.
        if (incoming) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The call is rejected before onDone moves the route off this screen.
                Button(
                    onClick = { CallManager.reject(); onDone() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB00020))
                ) { Text("Reject") }
                // Accept answers and onAccept turns this screen into the live call with End call.
                // Only Reject and End call leave this screen through onDone.
                Button(
                    onClick = { InCallAnswerAction(); onAccept() },
                    colors = ButtonDefaults.buttonColors(containerColor = BrandGreen)
                ) { Text("Accept") }
            }
        } else {
            // The hangup is requested before onDone changes the route. CallsTest sees it recorded
            // as a single disconnectCall.
            Button(
                onClick = { CallManager.hangup(); onDone() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB00020))
            ) { Text("End call") }
        }
    }
}

/**
 * Shows the stored device id and status, and offers the dialer-role request, a lookup cache clear
 * and logout. Logout is delegated to AppRoot through onLogout, and AppRoot picks the route
 * afterwards.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onLogout: () -> Unit, onDialerRole: () -> Unit) {
    val app = CallerApp.instance
    // Scope owned by this screen, used only for the cache clear.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top) {
        Text("Settings", color = BrandInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // A missing uuid or status shows as "-".
        Text("Device: ${app.store.deviceUuid ?: "-"}", color = Color.Gray)
        Text("Status: ${app.store.deviceStatus ?: "-"}", color = Color.Gray)
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onDialerRole,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = BrandGreen)
        ) { Text("Set Acme as default dialer") }
        Spacer(Modifier.height(8.dp))
        // This scope belongs to the settings screen, so leaving it cancels an unfinished cache clear.
        Button(
            onClick = {
                scope.launch(Dispatchers.IO) { clearLookup(app) }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Set device role (calls)") }
        Spacer(Modifier.height(8.dp))
        // onLogout runs in AppRoot's scope rather than this screen's, so it keeps going after the
        // route leaves settings.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB00020))
        ) { Text("Log out") }
        TextButton(onClick = onBack) { Text("Back") }
    }
}

/**
 * Loads a summary of today's calls. The Unit key means recomposition never reloads it, while
 * leaving and reopening the screen starts a fresh load.
 */
@Composable
fun ReportsScreen(onBack: () -> Unit) {
    val app = CallerApp.instance
    // Shown until reportsLoad replaces it with the summary text.
    val textState = remember { mutableStateOf("Loading…") }
    val text by textState

    LaunchedEffect(Unit) {
        // Start of today in the device's default time zone. Opened at 15:40, start is today at
        // 00:00:00.000, so the report covers the current day.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Epoch milliseconds of local midnight, computed before switching threads and passed to
        // reportsLoad as the lower bound.
        val start = cal.timeInMillis
        withContext(Dispatchers.IO) {
            reportsLoad(app, start, textState)
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top) {
        Text("Reports", color = BrandInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Text(text, color = BrandInk)
        TextButton(onClick = onBack) { Text("Back") }
    }
}
