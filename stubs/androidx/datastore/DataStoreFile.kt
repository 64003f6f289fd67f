// Stand-in for androidx.datastore's Context.dataStoreFile() (an Android library that Maven puts on
// no class path): the DataStore file under the app's files/datastore/.
@file:JvmName("DataStoreFile")

package androidx.datastore

import android.content.Context
import java.io.File

fun Context.dataStoreFile(fileName: String): File = File(applicationContext.filesDir, "datastore/$fileName")
