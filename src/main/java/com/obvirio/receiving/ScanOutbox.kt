/*
 * Keeps scans the backend has not yet acknowledged as one JSON array string in SharedPreferences,
 * in the order they were added. add appends an entry with a fresh random eventId, peekFirst gives
 * a document's oldest entry, and remove drops an entry by that eventId once it is handled. Every
 * read and rewrite takes a lock held in the companion, so overlapping read-modify-write cycles
 * cannot lose entries.
 */
package com.obvirio.receiving

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Scans waiting for the backend, oldest first, kept in SharedPreferences; thread-safe. */
class ScanOutbox(context: Context) {

    class Entry(val documentId: String, val code: String, val eventId: String)

    private val prefs = context.applicationContext.getSharedPreferences("scan_outbox", Context.MODE_PRIVATE)

    /**
     * The eventId is created once here and stored, so every resend of this entry carries the same
     * id.
     */
    fun add(documentId: String, code: String) = update { it + Entry(documentId, code, UUID.randomUUID().toString()) }

    fun forDocument(documentId: String): List<Entry> = all().filter { it.documentId == documentId }

    fun peekFirst(documentId: String): Entry? = forDocument(documentId).firstOrNull()

    fun remove(eventId: String) = update { entries -> entries.filter { it.eventId != eventId } }

    /**
     * An empty store reads as "[]", giving an empty list.
     */
    private fun all(): List<Entry> = synchronized(lock) {
        JSONArray(prefs.getString(KEY, "[]")).objects().map {
            Entry(it.getString("documentId"), it.getString("code"), it.getString("eventId"))
        }
    }

    /**
     * all() takes the same lock again inside this block, which is allowed because the lock is
     * reentrant.
     */
    private fun update(change: (List<Entry>) -> List<Entry>) = synchronized(lock) {
        val array = JSONArray()
        change(all()).forEach {
            array.put(JSONObject().put("documentId", it.documentId).put("code", it.code).put("eventId", it.eventId))
        }
        // commit writes synchronously and returns whether the write succeeded, which becomes
        // update's result.
        prefs.edit().putString(KEY, array.toString()).commit()
    }

    private companion object {
        const val KEY = "entries"
        /**
         * The lock lives in the companion, so separate ScanOutbox objects over the same file wait
         * on one another.
         */
        val lock = Any()
    }
}
