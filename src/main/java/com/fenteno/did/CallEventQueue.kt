package com.fenteno.did

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists call rows until the server acknowledges replications.
 *
 * Database version 2 added boot-local elapsed times for delayed server-clock
 * anchoring. Existing rows remain untouched and keep using wall-clock
 * creation timestamps.
 */
class CallEventQueue(context: Context) : SQLiteOpenHelper(context,"call-events.sqlite",null,2) {
    private val clock=DeviceServerClock(context)
    override fun onCreate(db:SQLiteDatabase) {
        db.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY, device TEXT NOT NULL, created INTEGER NOT NULL, elapsed INTEGER, boot TEXT, synced INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db:SQLiteDatabase,oldVersion:Int,newVersion:Int) {
        // Rows from version 1 get null elapsed and boot and synced 0, so the conversion in
        // pending() skips them and keeps their wall-clock created value.
        if(oldVersion<2){db.execSQL("ALTER TABLE events ADD COLUMN elapsed INTEGER");db.execSQL("ALTER TABLE events ADD COLUMN boot TEXT");db.execSQL("ALTER TABLE events ADD COLUMN synced INTEGER NOT NULL DEFAULT 0")}
    }

    /**
     * Records one call row.
     *
     * The epoch timestamp is authoritative whenever the event occurred after
     * a successful anchor in the same boot. The elapsed/boot fields are a
     * durable recovery method for synchronizations that complete later.
     */
    fun record(device:String) {
        // One sample feeds created, elapsed and boot, so the stored elapsed is the exact reading
        // behind created.
        val sample=clock.sample();val db=writableDatabase; db.insertOrThrow("events",null,ContentValues().apply {
            put("id",UUID.randomUUID().toString());put("device",device);put("created",sample.now);put("elapsed",sample.elapsed);put("boot",sample.boot);put("synced",if(sample.synced)1 else 0)
        })
    }

    /**
     * Returns up to 100 pending ids and converts same-boot, unsynchronized
     * events into epoch creation times once the clock is synchronized.
     */
    fun pending(device:String):JSONArray {
        val out=JSONArray();val sample=clock.sample()
        // Rewrites created as server now minus the age in elapsed time. Example: now 1,000,000,
        // sample elapsed 50,000, row elapsed 20,000 gives created 970,000. Only rows with the same
        // boot key qualify, because elapsed readings from another boot are not comparable.
        if(sample.synced)writableDatabase.execSQL("UPDATE events SET created=?+elapsed-?,synced=1 WHERE device=? AND boot=? AND elapsed IS NOT NULL AND synced=0",arrayOf(sample.now,sample.elapsed,device,sample.boot))
        // Only rows created from 2020-01-01 UTC up to five minutes ahead of now are uploaded.
        val maximumCreated=sample.now+300000L
        // Ordering by created, then id, keeps batches stable when timestamps tie.
        readableDatabase.rawQuery(
            "SELECT id,created FROM events WHERE device=? AND created>=? AND created<=? ORDER BY created,id LIMIT 100",
            arrayOf(device,ServerTimeMath.MIN_TIME.toString(),maximumCreated.toString())
        ).use{c->while(c.moveToNext())out.put(JSONObject().put("id",c.getString(0)).put("created",c.getLong(1)))};return out
    }

    /** Deletes all acknowledged ids atomically. */
    fun acknowledge(device:String,ids:JSONArray) { val db=writableDatabase; db.beginTransaction(); try{ for(i in 0 until ids.length())db.delete("events","device=? AND id=?",arrayOf(device,ids.getString(i))); db.setTransactionSuccessful()}finally{db.endTransaction()} }
}
