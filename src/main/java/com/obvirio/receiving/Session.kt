/*
 * Process-wide access to the session preferences file. init must run before any property is read,
 * because prefs is lateinit and reading it earlier throws. The two URLs fall back to AppConfig
 * values until a setting is stored.
 */
package com.obvirio.receiving

import android.content.Context
import android.content.SharedPreferences

/** Settings and login state in the app's SharedPreferences; the URLs default to AppConfig's. */
object Session {
    const val PREFS = "session"
    const val KEY_BASE_URL = "baseUrl"
    const val KEY_UPDATE_MANIFEST_URL = "updateManifestUrl"
    private const val KEY_ORGANIZATION = "currentOrganizationId"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val baseUrl: String get() = prefs.getString(KEY_BASE_URL, null) ?: AppConfig.OBVIRIO_BASE_URL

    val updateManifestUrl: String
        get() = prefs.getString(KEY_UPDATE_MANIFEST_URL, null) ?: AppConfig.UPDATE_MANIFEST_URL

    /**
     * putString with null removes the key; apply saves the change in the background.
     */
    var currentOrganizationId: String?
        get() = prefs.getString(KEY_ORGANIZATION, null)
        set(value) = prefs.edit().putString(KEY_ORGANIZATION, value).apply()
}
