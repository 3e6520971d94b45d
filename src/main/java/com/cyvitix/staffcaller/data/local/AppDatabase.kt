/*
 * Room database holding call events and the lookup cache; get returns one shared instance per
 * process, created lazily with double-checked locking.
 */
package com.cyvitix.staffcaller.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [LocalCallEvent::class, LookupCache::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun calls(): CallEventDao
    abstract fun lookup(): LookupDao

    companion object {
        @Volatile private var instance: AppDatabase? = null
        fun get(ctx: Context): AppDatabase =
            instance ?: synchronized(this) {
                // A schema version change recreates the tables, discarding stored rows, including
                // unsynced call events.
                instance ?: Room.databaseBuilder(ctx, AppDatabase::class.java, "kgs_caller.db")
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
    }
}
