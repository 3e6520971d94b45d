package com.cyvitix.staffcaller.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Locally stored call event, kept until it is marked as synced. */
@Entity(tableName = "call_events")
data class LocalCallEvent(
    @PrimaryKey val clientEventId: String,
    val direction: String,
    val peerMobile: String,
    val peerDisplay: String,
    val peerName: String?,
    val startedAt: Long,
    val endedAt: Long?,
    val durationSec: Int,
    val disposition: String,
    val synced: Boolean = false,
)
