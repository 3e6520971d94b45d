/*
 * Builds a call summary labelled Today from five database queries, each given dayStart, then
 * writes one multi-line string to text on the main dispatcher.
 */
package com.cyvitix.staffcaller.ui

import androidx.compose.runtime.MutableState
import com.cyvitix.staffcaller.CallerApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportsLoad(app: CallerApp, dayStart: Long, text: MutableState<String>) {
    val out = app.db.calls().countDir("out", dayStart)
    val inn = app.db.calls().countDir("in", dayStart)
    val outSec = app.db.calls().talkSec("out", dayStart)
    val inSec = app.db.calls().talkSec("in", dayStart)
    val miss = app.db.calls().missedOrNoAnswer(dayStart)
    withContext(Dispatchers.Main) {
        // Each direction prints the count and then the talk seconds, for example "Outgoing: 3
        // (120s)".
        text.value = "Today\nOutgoing: $out (${outSec}s)\nIncoming: $inn (${inSec}s)\nMissed/No-answer: $miss"
    }
}
