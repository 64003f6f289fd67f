/*
 * Small static helpers for files under the app's files directory and in its assets. Failures come
 * back as null or false, and some are also reported to DGAdHandler.onException. DGAdJson uses the
 * path, exists, read and write helpers for its cache file.
 */
package com.melteno.googlead.common.fundation.json

import android.content.Context

import com.melteno.googlead.common.utils.DGAdHandler

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

import kotlin.jvm.JvmStatic

object DGAdFileHelper {

    @JvmStatic
    fun getFilePath(context: Context, filename: String): String? {
        // An empty name gives null; "cfg" gives filesDir, then the separator, then "cfg".
        return if (filename.isEmpty()) {
            null
        } else context.filesDir.toString() + File.separator + filename
    }

    @JvmStatic
    fun isFileExists(path: String?): Boolean {
        return if (path == null || path.isEmpty()) {
            false
        } else File(path).exists()
    }

    @JvmStatic
    fun readAssetFileData(context: Context, filePath: String): String? {

        var data: String? = null
        try {
            val input = context.assets.open(filePath)
            // available() is taken as the full asset size; when it is 0, the method returns null.
            val count = input.available()
            if (count > 0) {
                val buf = ByteArray(count)
                input.read(buf)
                data = String(buf, Charsets.UTF_8)
            }
            input.close()
        } catch (e: IOException) {
            DGAdHandler.onException(e)
        }

        return data
    }

    @JvmStatic
    fun readFile(path: String?): String? {
        if (path == null || path.isEmpty()) {
            return null
        }

        val file = File(path)
        if (!file.exists()) {
            return null
        }

        val inputReader: FileReader
        try {
            inputReader = FileReader(file)
        } catch (e: FileNotFoundException) {
            return null
        }

        val br = BufferedReader(inputReader)
        val sb = StringBuilder()

        var tag = 0
        try {
            var line: String? = br.readLine()
            // Lines are joined with no separator, so a file "a\nb" reads back as "ab".
            while ((line) != null) {
                sb.append(line)
                line = br.readLine()
            }
        } catch (e: IOException) {
            // A failed read is marked so that null is returned after the reader is closed.
            tag = -1
        }

        try {
            br.close()
        } catch (e: IOException) {
            DGAdHandler.onException(e)
        }

        return if (tag == -1) null else sb.toString()
    }

    @JvmStatic
    fun writeFile(path: String?, text: String?): Boolean {
        // A null text is rejected, but an empty text is written.
        if (path == null || path.isEmpty() || text == null) {
            return false
        }

        val file = File(path)

        val output: FileWriter
        try {
            // FileWriter replaces any existing content of the file.
            output = FileWriter(file)
        } catch (e: IOException) {
            DGAdHandler.onException(e)
            return false
        }

        val bw = BufferedWriter(output)
        try {
            bw.write(text)
            bw.close()
        } catch (e: IOException) {
            DGAdHandler.onException(e)
            return false
        }

        return true
    }
}
