package com.cyvitix.staffcaller.ui

import com.cyvitix.staffcaller.CallerApp

/** Clears the cached lookups. */
suspend fun clearLookup(app: CallerApp) {
    // Removes all cached lookups; the caller's dispatcher is kept, not switched.
    app.db.lookup().clear()
}
