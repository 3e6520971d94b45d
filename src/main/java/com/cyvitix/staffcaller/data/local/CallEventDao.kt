/*
 * Room queries for the call event queue: events are inserted unsynced, read oldest first for
 * upload, flagged synced by id, and counted for per-day statistics from a start-of-day timestamp.
 */
package com.cyvitix.staffcaller.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CallEventDao {
    /**
     * IGNORE keeps the existing row when a clientEventId repeats, so this never overwrites.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsert(event: LocalCallEvent)

    @Query("SELECT * FROM call_events WHERE synced = 0 ORDER BY startedAt ASC")
    suspend fun pending(): List<LocalCallEvent>

    @Query("UPDATE call_events SET synced = 1 WHERE clientEventId IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    // Count of calls in the given direction since dayStart.
    @Query("SELECT COUNT(*) FROM call_events WHERE direction = :dir AND startedAt >= :dayStart")
    suspend fun countDir(dir: String, dayStart: Long): Int

    @Query("SELECT COUNT(*) FROM call_events WHERE (disposition = 'MISSED' OR disposition = 'NO_ANSWER') AND startedAt >= :dayStart")
    suspend fun missedOrNoAnswer(dayStart: Long): Int

    /**
     * COALESCE makes the query return 0 rather than null when no rows match.
     */
    @Query("SELECT COALESCE(SUM(durationSec), 0) FROM call_events WHERE direction = :dir AND startedAt >= :dayStart")
    suspend fun talkSec(dir: String, dayStart: Long): Int
}
