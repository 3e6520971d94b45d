package com.cyvitix.staffcaller.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Offline fallback cache of the last lookup payload per number. */
@Entity(tableName = "lookup_cache")
data class LookupCache(
    @PrimaryKey val last10: String,
    val payloadJson: String,
    val cachedAt: Long,
)
