/*
 * Corruption fallback for the preferences DataStore: it logs an error and returns empty
 * preferences, so the unreadable file is replaced and earlier values are lost.
 */
package com.melteno.globaltrack.di

import android.util.Log
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

internal val EmptyPreferencesOnCorruption: Function1<CorruptionException, Preferences> = { exception ->
    Log.e("FileCorruptionHandler", "emptyPreferences taichi_event_data_store")
    emptyPreferences()
}
