// Stand-in for koin-android's androidContext() (an Android library that Maven puts on no class
// path): registers the Application as the graph's Context and reads it back.
package org.koin.android.ext.koin

import android.app.Application
import android.content.Context
import org.koin.core.KoinApplication
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

fun KoinApplication.androidContext(androidContext: Context): KoinApplication {
    val application = androidContext as? Application
    koin.loadModules(listOf(module {
        if (application != null) single { application } bind Context::class else single { androidContext }
    }))
    return this
}

/**
 * With no Context registered, this throws Koin's lookup error, not koin-android's
 * MissingAndroidContextException.
 */
fun Scope.androidContext(): Context = get()
