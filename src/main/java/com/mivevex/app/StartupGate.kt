/*
 * Backs two unrelated callbacks with one class, and the constructor used decides what target holds
 * and so which method may be called. apply writes next_request_ms for one transport context, and
 * shouldKeepOnScreen holds the splash screen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.mivevex.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.core.splashscreen.SplashScreen
import com.google.android.datatransport.runtime.AutoValue_TransportContext
import com.google.android.datatransport.runtime.util.PriorityMapping

internal class StartupGate private constructor(
    private val timeMs: Long,
    private val target: Any
) : SplashScreen.KeepOnScreenCondition {

    constructor(timeMs: Long, context: AutoValue_TransportContext) : this(timeMs, context as Any)

    constructor(activity: MainActivity, timeMs: Long) : this(timeMs, activity)

    // Shaped as SQLiteEventStore.Function.apply; that interface is package-private in the library,
    // so a class outside its package that implements it fails to load.
    fun apply(db: SQLiteDatabase): Any? {
        val context = target as AutoValue_TransportContext
        val values = ContentValues().apply { put("next_request_ms", timeMs) }
        // If no row was updated, no row matches this backend and priority, so the key columns are
        // added and a new row is inserted instead.
        if (
            db.update(
                "transport_contexts",
                values,
                "backend_name = ? and priority = ?",
                arrayOf(context.backendName, PriorityMapping.toInt(context.priority).toString())
            ) < 1
        ) {
            values.put("backend_name", context.backendName)
            values.put("priority", PriorityMapping.toInt(context.priority))
            db.insert("transport_contexts", null, values)
        }
        return null
    }
    /**
     * Example: with timeMs 1000 and the page not ready, the splash stays until the clock reaches
     * 2500.
     */
    override fun shouldKeepOnScreen(): Boolean = !(target as MainActivity).isFirstPageReady && System.currentTimeMillis() - timeMs < 1_500L
}
