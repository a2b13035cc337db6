package com.fenteno.did

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

/**
 * Provides a server-anchored clock that survives Android's wall-clock changes.
 *
 * Correctness model:
 * - [SystemClock.elapsedRealtime] is monotonic while the device stays powered
 *   and advances during deep sleep.
 * - Settings.Global.boot_count changes after each device reboot. When that key
 *   is unavailable, a process-unique fallback prevents trusting data across a
 *   restart that Android did not report cooperatively.
 * - The stored anchor pairs a server epoch time with an elapsed reading, so
 *   inaccurate local wall-clock, timezone, calendar, and daylight-saving
 *   settings do not alter the result.
 *
 * Without a valid anchor for the current boot, samples fall back to the
 * device wall clock and are marked as not synchronized.
 */
class DeviceServerClock(context:Context){
    private val preferences=context.applicationContext.getSharedPreferences("server-clock",Context.MODE_PRIVATE)
    /**
     * If BOOT_COUNT cannot be read, the per-process key never matches an anchor saved by an
     * earlier process. Samples then stay unsynchronized until synchronize() runs again.
     */
    val bootKey=runCatching{"boot:"+Settings.Global.getInt(context.contentResolver,Settings.Global.BOOT_COUNT)}.getOrDefault(PROCESS_BOOT_KEY)

    /**
     * Returns an epoch timestamp and the elapsed coordinate used to derive it.
     * The coordinate is returned instead of rereading the clock so that a
     * queued event and its creation timestamp always use the same reference.
     */
    fun sample():Sample{
        val elapsed=SystemClock.elapsedRealtime(); val values=preferences.all
        val epoch=values["epoch"] as? Long; val anchorElapsed=values["elapsed"] as? Long
        // A reading below the anchor's elapsed value is treated as unsynchronized rather than
        // projected backwards.
        val synced=values["boot"]==bootKey && epoch!=null && anchorElapsed!=null && elapsed>=anchorElapsed
        // If ServerTimeMath.at throws, serverNow stays null, so the sample uses the wall clock and
        // is marked unsynchronized.
        val serverNow=if(synced) runCatching{ServerTimeMath.at(epoch!!,anchorElapsed!!,elapsed)}.getOrNull() else null
        return Sample(serverNow ?: System.currentTimeMillis(),elapsed,bootKey,serverNow!=null)
    }

    /** Reads the current time without exposing the elapsed-clock decision rules. */
    fun now()=sample().now

    /**
     * Stores a server-time anchor for the current boot.
     *
     * The caller's request-send and response-receipt readings must come from
     * [SystemClock.elapsedRealtime] on this boot. Returns false when no anchor
     * can be computed; otherwise the result of the synchronous commit.
     */
    fun synchronize(server:Long,sentElapsed:Long,receivedElapsed:Long):Boolean{
        val epoch=runCatching{ServerTimeMath.anchor(server,sentElapsed,receivedElapsed)}.getOrNull() ?: return false
        // Pairs the computed epoch with the receipt reading and the current boot key. commit()
        // writes synchronously and returns whether the write succeeded.
        return preferences.edit().putLong("epoch",epoch).putLong("elapsed",receivedElapsed).putString("boot",bootKey).commit()
    }
    /** Removes only this clock's anchor. */
    fun reset(){
        preferences.edit().clear().commit()
    }

    data class Sample(val now:Long,val elapsed:Long,val boot:String,val synced:Boolean)
    /**
     * Created once per process, so every instance in the same process shares this fallback key.
     */
    companion object{private val PROCESS_BOOT_KEY="process:${UUID.randomUUID()}"}
}
