/*
 * Collects JSON log records in memory and ships them in batches. submitLog only queues a record,
 * and submitPendingRecords drains the whole queue and posts one PutRecords request per stream on
 * the io scheduler. The pending list is the lock for every access, because submits and re-queues
 * run on different threads.
 */
package com.callador.peco.config

import android.util.Base64
import com.callador.peco.App
import com.callador.peco.R
import com.callador.peco.log.logException
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Keeps log records per Kinesis stream and sends the kept ones to the Kinesis endpoint (the
 * setting kinesis_endpoint) with PutRecords. Records a send fails for are kept for the next one.
 */
class KinesisLogger {
    private val pending = mutableListOf<Pair<String, JSONObject>>()
    private val client = OkHttpClient()

    fun submitLog(streamName: String, data: JSONObject) {
        synchronized(pending) { pending.add(streamName to data) }
    }

    fun submitPendingRecords() {
        // Copying and clearing under one lock means a record submitted meanwhile lands in this
        // batch or the next one, never in both.
        val records = synchronized(pending) { pending.toList().also { pending.clear() } }
        if (records.isEmpty()) {
            return
        }
        // For example, (a,x), (b,y), (a,z) become a:[x,z] and b:[y], which gives two blocking
        // requests sent one after another in first-seen order.
        Completable.fromAction { records.groupBy({ it.first }, { it.second }).forEach { send(it.key, it.value) } }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { error ->
                synchronized(pending) { pending.addAll(0, records) }
                error.logException()
            })
    }

    private fun send(streamName: String, records: List<JSONObject>) {
        val entries = JSONArray()
        records.forEach {
            // Data holds the record's JSON as Base64 without line breaks. Using the install's id
            // as PartitionKey sends all of one install's records to the same shard.
            entries.put(JSONObject()
                .put("Data", Base64.encodeToString(it.toString().toByteArray(), Base64.NO_WRAP))
                .put("PartitionKey", UserIdentity.holder.uiid))
        }
        val body = JSONObject().put("StreamName", streamName).put("Records", entries).toString()
        val request = Request.Builder()
            .url(App.getInstance().getString(R.string.kinesis_endpoint))
            .header("X-Amz-Target", "Kinesis_20131202.PutRecords")
            .post(RequestBody.create(MediaType.parse("application/x-amz-json-1.1"), body))
            .build()
        client.newCall(request).execute().use {
            if (!it.isSuccessful) {
                throw IOException("PutRecords: HTTP ${it.code()}")
            }
        }
    }

    companion object {
        val instance = KinesisLogger()
    }
}
