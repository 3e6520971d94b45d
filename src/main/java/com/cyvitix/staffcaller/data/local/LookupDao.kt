/*
 * Caches one lookup payload per last10 key; REPLACE overwrites any existing row with that key, and
 * clear empties the table.
 */
package com.cyvitix.staffcaller.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LookupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: LookupCache)

    @Query("SELECT * FROM lookup_cache WHERE last10 = :last10")
    suspend fun get(last10: String): LookupCache?

    @Query("DELETE FROM lookup_cache")
    suspend fun clear()
}
