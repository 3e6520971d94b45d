/*
 * Tests the local database: the call event table that feeds the reports screen and the sync, and
 * the lookup cache. Each test starts from empty tables. event builds rows for one fixed number
 * whose end time is the start time plus the given seconds.
 */
package com.cyvitix.staffcaller

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyvitix.staffcaller.data.local.LocalCallEvent
import com.cyvitix.staffcaller.data.local.LookupCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class DataTest : AppTest() {
    /**
     * One timestamp serves the whole test, so all of today's rows share a start time.
     */
    private val now = System.currentTimeMillis()

    // Robolectric keeps AppDatabase's instance from test to test: each test starts from empty tables.
    @Before fun emptyTables() = runBlocking(Dispatchers.IO) { app.db.clearAllTables() }

    /**
     * seconds * 1000L is computed as a Long, so long durations cannot overflow Int.
     */
    private fun event(id: String, direction: String, startedAt: Long, seconds: Int, disposition: String) =
        LocalCallEvent(id, direction, "+15551230001", "+1 555-123-0001", null, startedAt, startedAt + seconds * 1000L, seconds, disposition)

    @Test
    fun reportsCountTodaysCallsOnly() {
        runBlocking {
            val dao = app.db.calls()
            dao.upsert(event("o1", "out", now, 60, "ANSWERED"))
            dao.upsert(event("o2", "out", now, 30, "NO_ANSWER"))
            dao.upsert(event("i1", "in", now, 45, "ANSWERED"))
            dao.upsert(event("i2", "in", now, 0, "MISSED"))
            // This row starts exactly one day earlier, before today's midnight, so the report
            // leaves it out.
            dao.upsert(event("old", "out", now - 86_400_000L, 100, "MISSED"))
        }
        // Expected summary: o1 and o2 count as 2 outgoing with 60 + 30 = 90 s, i1 and i2 count as
        // 2 incoming with 45 + 0 = 45 s, and MISSED plus NO_ANSWER make 2.
        launch("dialer").use {
            compose.onNodeWithText("Reports").performClick()
            compose.waitUntilAtLeastOneExists(
                hasText("Today\nOutgoing: 2 (90s)\nIncoming: 2 (45s)\nMissed/No-answer: 2"), 10_000
            )
        }
    }

    @Test
    fun callEventsKeepTheStoredRowListPendingOldestFirstAndSync() = runBlocking {
        val dao = app.db.calls()
        dao.upsert(event("b", "out", now - 2000, 10, "ANSWERED"))
        dao.upsert(event("a", "in", now - 3000, 20, "ANSWERED"))
        dao.upsert(event("c", "out", now - 1000, 0, "NO_ANSWER"))
        dao.markSynced(listOf("c"))
        // A repeat of a synced event neither replaces it nor makes it pending again.
        dao.upsert(event("c", "out", now - 1000, 5, "ANSWERED"))
        // pending lists unsynced rows oldest first, so a, started 3 s ago, comes before b, started
        // 2 s ago. c is excluded because it is synced.
        val pending = dao.pending()
        assertEquals(listOf("a", "b"), pending.map { it.clientEventId })

        api.logIn(app)
        // The sync payload is built here from the pending rows, one JSON object per event.
        val sent = JSONArray(pending.map {
            JSONObject().put("client_event_id", it.clientEventId).put("direction", it.direction)
                .put("peer_mobile", it.peerMobile).put("started_at", it.startedAt)
                .put("duration_sec", it.durationSec).put("disposition", it.disposition)
        })
        val answer = app.api.syncEvents(sent)
        assertTrue(answer.getBoolean("success"))
        // The accepted ids are copied out of the JSON array into a list.
        val accepted = answer.getJSONArray("accepted").let { a -> List(a.length()) { a.getString(it) } }
        // The server holds exactly the two sent events, filed under key 41.
        assertEquals(setOf("a", "b"), api.events.getValue(41L).keys)
        // Marking the accepted ids as synced empties the pending list.
        dao.markSynced(accepted)
        assertEquals(emptyList<LocalCallEvent>(), dao.pending())
    }

    @Test
    fun lookupCacheKeepsNewestPayloadPerNumberAndClears() = runBlocking {
        val dao = app.db.lookup()
        assertNull(dao.get("5551230001"))
        dao.upsert(LookupCache("5551230001", """{"name":"Old"}""", 1L))
        // A second upsert for the same number replaces both the payload and the timestamp.
        dao.upsert(LookupCache("5551230001", """{"name":"New"}""", 2L))
        assertEquals(LookupCache("5551230001", """{"name":"New"}""", 2L), dao.get("5551230001"))
        dao.clear()
        assertNull(dao.get("5551230001"))
    }
}
