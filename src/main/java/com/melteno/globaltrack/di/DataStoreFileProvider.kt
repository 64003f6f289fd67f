/*
 * Builds a lazy file supplier for the taichi event preferences file, resolved through the app
 * context.
 */
package com.melteno.globaltrack.di

import androidx.datastore.dataStoreFile
import java.io.File
import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

/**
 * The Android context is looked up only when the returned lambda runs, so the scope must still be
 * open then.
 */
internal fun DataStoreFileProvider(singleScope: Scope): Function0<File> = {
    singleScope.androidContext().dataStoreFile(
        fileName = "taichi_event_preferences.preferences_pb"
    )
}
