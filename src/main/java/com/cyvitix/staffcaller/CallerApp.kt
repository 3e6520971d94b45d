/*
 * Builds the app-wide encrypted store, Room database and API client once at process start, and
 * exposes them along with the application itself through a static instance.
 */
package com.cyvitix.staffcaller

import android.app.Application
import com.cyvitix.staffcaller.data.local.AppDatabase
import com.cyvitix.staffcaller.data.local.SecureStore
import com.cyvitix.staffcaller.data.remote.StaffApi

/** Simple service locator for the app-wide store, database and API. */
class CallerApp : Application() {
    lateinit var store: SecureStore
        private set
    lateinit var db: AppDatabase
        private set
    lateinit var api: StaffApi
        private set

    override fun onCreate() {
        super.onCreate()
        // The api is created after the store because StaffApi takes the store as its constructor
        // argument.
        instance = this
        store = SecureStore(this)
        db = AppDatabase.get(this)
        api = StaffApi(store)
    }

    companion object {
        lateinit var instance: CallerApp
            private set
    }
}
