/*
 * Keeps device and session values in EncryptedSharedPreferences under a Keystore-backed master
 * key, and each property reads or writes a single preference key. clearSession removes only the
 * token, staff name and staff id, leaving the device identity and status in place, and isLoggedIn
 * depends on accessToken alone.
 */
package com.cyvitix.staffcaller.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted on-device storage for the device credential + access token.
 * Backed by EncryptedSharedPreferences (AES-256-GCM keys in the Android Keystore).
 */
class SecureStore(context: Context) {

    private val master = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "kgs_caller_secure",
        master,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Setters use apply, so the disk write is asynchronous but later reads see the value at once;
     * setting null removes the key.
     */
    var deviceUuid: String?
        get() = prefs.getString("device_uuid", null)
        set(v) = prefs.edit().putString("device_uuid", v).apply()

    var deviceKey: String?
        get() = prefs.getString("device_key", null)
        set(v) = prefs.edit().putString("device_key", v).apply()

    var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(v) = prefs.edit().putString("access_token", v).apply()

    var staffName: String?
        get() = prefs.getString("staff_name", null)
        set(v) = prefs.edit().putString("staff_name", v).apply()

    /**
     * Returns 0 when no id is stored, so 0 also serves as the unset value.
     */
    var staffId: Long
        get() = prefs.getLong("staff_id", 0L)
        set(v) = prefs.edit().putLong("staff_id", v).apply()

    var deviceStatus: String?
        get() = prefs.getString("device_status", null)
        set(v) = prefs.edit().putString("device_status", v).apply()

    fun clearSession() {
        prefs.edit().remove("access_token").remove("staff_name").remove("staff_id").apply()
    }

    /**
     * A blank token counts as logged out; for example, a token of two spaces gives false.
     */
    val isLoggedIn: Boolean get() = !accessToken.isNullOrBlank()
}
