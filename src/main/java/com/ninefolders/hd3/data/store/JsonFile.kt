/*
 * Holds one JSON object in memory, loaded once at construction, and saves it to disk after every
 * write. A missing, unreadable or malformed file starts as an empty object. read and write are
 * synchronized on the instance, so the typed getters and put, built on them, never interleave.
 */
package com.ninefolders.hd3.data.store

import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** One JSON object kept in a file; every change is written through (to a temporary file, then moved). */
class JsonFile(private val file: File) {
    private val json: JSONObject = if (file.isFile) {
        runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }
    } else JSONObject()

    @Synchronized
    fun <T> read(block: (JSONObject) -> T): T = block(json)

    @Synchronized
    fun write(block: (JSONObject) -> Unit) {
        block(json)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        // Writing a temporary file and then moving it atomically leaves the target holding either
        // the old or the new full content.
        tmp.writeText(json.toString(2))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun optString(key: String): String? = read { if (it.has(key)) it.optString(key) else null }
    fun optFloat(key: String): Float? = read { if (it.has(key)) it.optDouble(key).toFloat() else null }
    fun optBoolean(key: String): Boolean? = read { if (it.has(key)) it.optBoolean(key) else null }
    fun optInt(key: String): Int? = read { if (it.has(key)) it.optInt(key) else null }
    /**
     * A null value removes the key, so nullable settings read back as absent.
     */
    fun put(key: String, value: Any?) = write { if (value == null) it.remove(key) else it.put(key, value) }
}
