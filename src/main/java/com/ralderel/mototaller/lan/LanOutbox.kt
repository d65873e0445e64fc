/*
 * Keeps a per-device SQLite queue of workshop write operations and a cache of list responses, then
 * replays the queue against the LAN server. Callers enqueue actions tagged with the signed-in
 * profile's user and server. List screens merge still-queued rows into remote or cached list
 * results through withLocalPending. The companion's sync sends PENDING rows in insertion order
 * through LanConnection.createFromMobile. Rows move between PENDING, ERROR, SENT and DISCARDED
 * through mark, retry, retryPermissionErrors and discardRejectedStatus, and one companion mutex
 * keeps two syncs from running at once.
 */
package com.ralderel.mototaller.lan

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import com.ralderel.mototaller.auth.LanRequestException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The schema is at version 1 and onUpgrade does nothing, so only onCreate shapes the tables.
 */
class LanOutbox(context: Context) : SQLiteOpenHelper(context, "taller_cliente_lan_queue.sqlite", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // seq fixes insertion order for pending(). id is the UUID also sent as requestId, and
        // UNIQUE makes a second insert with the same id fail.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS outgoing(
            seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT NOT NULL UNIQUE,action TEXT NOT NULL,payload TEXT NOT NULL,
            user_id TEXT NOT NULL,server TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'PENDING',
            error TEXT NOT NULL DEFAULT '',created_at INTEGER NOT NULL)""")
        // Each cache_key holds a single response; saveCache's INSERT OR REPLACE overwrites the
        // earlier one with a new fetched_at.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS catalog_cache(
            cache_key TEXT PRIMARY KEY,response TEXT NOT NULL,
            fetched_at INTEGER NOT NULL)""")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun enqueue(profile: LanProfile, action: String, fields: JSONObject): String {
        // Any action outside this set throws IllegalArgumentException before the database is
        // touched.
        require(action in setOf(
            "addCustomer", "addMotorcycle", "addOrder", "addOrderNote", "setOrderStatus",
            "addPart", "usePart", "addLabor", "addPayment", "addPhoto", "authorizeRepair", "completeDelivery"
        )) { "Operación desconocida" }
        val id = UUID.randomUUID().toString()
        // Rebuilding from the string leaves the caller's object unchanged. The added requestId is
        // the row id, which syncDetailed later requires the server to echo back.
        val payload = JSONObject(fields.toString()).put("action", action).put("requestId", id)
        writableDatabase.execSQL(
            """INSERT INTO outgoing(id,action,payload,user_id,server,state,error,created_at)
                      VALUES(?,?,?,?,?,?,?,?)""",
            arrayOf(id, action, payload.toString(), profile.userId, profile.server, "PENDING", "",
                System.currentTimeMillis().toString())
        )
        // withLocalPending uses the returned row id as the provisional id of the queued record.
        return id
    }

    fun pending(profile: LanProfile): List<PendingAction> {
        val rows = mutableListOf<PendingAction>()
        // Only this user's and server's PENDING or ERROR rows are returned, oldest first by seq;
        // SENT and DISCARDED rows stay in the table but never appear here.
        readableDatabase.rawQuery(
            "SELECT id,action,payload,state,error,created_at FROM outgoing WHERE user_id=? AND server=? AND state IN ('PENDING','ERROR') ORDER BY seq",
            arrayOf(profile.userId, profile.server)
        ).use { cursor ->
            while (cursor.moveToNext()) rows += PendingAction(
                cursor.getString(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getLong(5))
        }
        return rows
    }

    /**
     * Both PENDING and ERROR rows are counted, so a rejected row keeps counting until it is
     * retried, sent or discarded.
     */
    fun count(profile: LanProfile) = pending(profile).size

    /**
     * Rows are matched by id alone, with no user or server check.
     */
    fun mark(id: String, state: String, error: String = "") {
        require(state in setOf("SENT", "PENDING", "ERROR"))
        // A SENT row keeps no payload and no error text.
        if (state == "SENT") writableDatabase.execSQL(
            "UPDATE outgoing SET state='SENT',payload='{}',error='' WHERE id=?", arrayOf(id))
        else writableDatabase.execSQL(
            "UPDATE outgoing SET state=?,error=? WHERE id=?", arrayOf(state, error.take(250), id))
    }

    fun retry(profile: LanProfile, id: String) {
        // Only an ERROR row owned by this profile goes back to PENDING; for any other id the
        // update changes nothing.
        writableDatabase.execSQL(
            "UPDATE outgoing SET state='PENDING',error='' WHERE id=? AND user_id=? AND server=? AND state='ERROR'",
            arrayOf(id, profile.userId, profile.server))
    }

    // The outbox keeps only the server's message of a rejection, and the workshop server words every
    // refusal for lack of permission with "permiso" (403 FORBIDDEN), so those rows are found by it.
    fun retryPermissionErrors(profile: LanProfile) {
        writableDatabase.execSQL(
            "UPDATE outgoing SET state='PENDING',error='' WHERE user_id=? AND server=? AND state='ERROR' AND error LIKE ?",
            arrayOf(profile.userId, profile.server, "%permiso%"))
    }

    /**
     * Only a rejected setOrderStatus row of this profile can be discarded. Because DISCARDED rows
     * leave pending(), the row stops holding back later status changes for the same order in
     * syncDetailed.
     */
    fun discardRejectedStatus(profile: LanProfile, id: String): Boolean =
        writableDatabase.compileStatement(
            """UPDATE outgoing SET state='DISCARDED',payload='{}',error='Descartado después de revisar'
               WHERE id=? AND user_id=? AND server=? AND action='setOrderStatus' AND state='ERROR'"""
        ).use { statement ->
            statement.bindAllArgsAsStrings(arrayOf(id, profile.userId, profile.server))
            // True only when a rejected status row was discarded.
            statement.executeUpdateDelete() > 0
        }

    /**
     * For example, server "srv", user "u1" and action "listOrders" give the key
     * "srv|u1|listOrders", so caches never mix across users or servers.
     */
    private fun cacheKey(profile: LanProfile, action: String) =
        "${profile.server}|${profile.userId}|$action"

    fun saveCache(profile: LanProfile, action: String, result: JSONObject) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO catalog_cache(cache_key,response,fetched_at) VALUES(?,?,?)",
            arrayOf(cacheKey(profile, action), result.toString(), System.currentTimeMillis())
        )
    }

    /**
     * Returns null when no row exists or the stored text does not parse as a JSON object.
     */
    fun cached(profile: LanProfile, action: String): JSONObject? =
        readableDatabase.rawQuery(
            "SELECT response FROM catalog_cache WHERE cache_key=?",
            arrayOf(cacheKey(profile, action))
        ).use { cursor ->
            if (cursor.moveToFirst()) runCatching { JSONObject(cursor.getString(0)) }.getOrNull()
            else null
        }

    fun withLocalPending(profile: LanProfile, action: String, remote: JSONObject?): JSONObject {
        // Works on a copy of remote, or on {"ok":true} when remote is null. For an action not
        // listed below, that copy is returned unchanged.
        val result = JSONObject(remote?.toString() ?: JSONObject().put("ok", true).toString())
        val key = when (action) {
            "listCustomers" -> "customers"
            "listMotorcycles" -> "motorcycles"
            "listOrders" -> "ordersList"
            "listParts" -> "partsList"
            "listOrderParts" -> "items"
            "listOrderLabor" -> "items"
            "listPayments" -> "paymentsList"
            "listPhotos" -> "items"
            "listOrderNotes" -> "notesList"
            else -> return result
        }
        val array = result.optJSONArray(key) ?: JSONArray()
        val serverIds = mutableSetOf<String>()
        // Collects the ids already in the server's list; an entry without an id adds "".
        for (i in 0 until array.length()) serverIds += array.optJSONObject(i)?.optString("id") ?: ""
        // pending() also yields ERROR rows, so rejected additions still appear in lists, flagged
        // as pending.
        for (row in pending(profile)) {
            val matches = when (action) {
                "listCustomers" -> row.action == "addCustomer"
                "listMotorcycles" -> row.action == "addMotorcycle"
                "listOrders" -> row.action == "addOrder"
                "listParts" -> row.action == "addPart"
                "listOrderParts" -> row.action == "usePart"
                "listOrderLabor" -> row.action == "addLabor"
                "listPayments" -> row.action == "addPayment"
                "listPhotos" -> row.action == "addPhoto"
                "listOrderNotes" -> row.action == "addOrderNote"
                else -> false
            }
            // A queued row whose id is already in the server's list is skipped, so a record the
            // server stored is not listed twice.
            if (!matches || row.id in serverIds) continue
            // A row whose payload cannot be read has nothing to list; the outbox screen shows it.
            val payload = row.payload ?: continue
            payload.put("id", row.id).put("pending", true)
            if (action == "listOrders") payload.put("status", "PENDIENTE DE ENVÍO")
            // optString yields "" when orderId is absent, so every listed note carries an orderId
            // string.
            if (action == "listOrderNotes") payload.put("orderId", payload.optString("orderId"))
            if (action == "listMotorcycles") {
                val customerId = payload.optString("customerId")
                // Resolves the owner's name against cached customers plus queued customers.
                // Recursion is bounded: listOrders calls listMotorcycles, which calls
                // listCustomers, and that call does not recurse.
                val customers = withLocalPending(
                    profile, "listCustomers", cached(profile, "listCustomers")
                ).optJSONArray("customers")
                // This placeholder stays when the customer id matches neither a cached nor a
                // queued customer.
                var customerName = "Propietario pendiente"
                if (customers != null) {
                    for (customerIndex in 0 until customers.length()) {
                        val item = customers.optJSONObject(customerIndex)
                        if (item != null && item.optString("id") == customerId) {
                            customerName = item.optString("name")
                            break
                        }
                    }
                }
                payload.put("customer", customerName)
            }
            if (action == "listOrders") {
                val motorcycleId = payload.optString("motorcycleId")
                val motorcycles = withLocalPending(
                    profile, "listMotorcycles", cached(profile, "listMotorcycles")
                ).optJSONArray("motorcycles")
                var motorcycleName = "Motocicleta pendiente"
                if (motorcycles != null) {
                    for (motoIndex in 0 until motorcycles.length()) {
                        val item = motorcycles.optJSONObject(motoIndex)
                        if (item != null && item.optString("id") == motorcycleId) {
                            // For example, brand "B" and model "M" give "B M".
                            motorcycleName = "${item.optString("brand")} ${item.optString("model")}"
                            break
                        }
                    }
                }
                payload.put("motorcycle", motorcycleName)
            }
            array.put(payload)
        }
        result.put(key, array)
        return result
    }

    companion object {
        /**
         * One mutex is shared by every caller in the process, so sync passes run one after
         * another.
         */
        private val mutex = Mutex()

        suspend fun sync(context: Context, client: LanConnection): String =
            syncDetailed(context, client).message

        /**
         * The lock is held for the whole database and network pass.
         */
        suspend fun syncDetailed(context: Context, client: LanConnection): SyncOutcome = mutex.withLock {
            withContext(Dispatchers.IO) {
                val profile = client.currentProfile()
                    ?: return@withContext SyncOutcome(
                        "Inicia sesión para enviar los cambios guardados.", needsLogin = true)
                // Each pass opens its own helper, which the finally block closes.
                val outbox = LanOutbox(context)
                try {
                    val actions = outbox.pending(profile)
                    if (actions.isEmpty()) return@withContext SyncOutcome("Todos los cambios están sincronizados.")
                    // localIds starts with every queued id, ERROR rows included. Ids are removed
                    // as rows are confirmed, so for addCustomer c1 followed by addMotorcycle with
                    // customerId c1, both go out in the same pass.
                    val localIds = actions.map { it.id }.toMutableSet()
                    var sent = 0
                    var failed = 0
                    var deferred = 0
                    for (action in actions) {
                        // ERROR rows count as failed and are not resent until retry or
                        // retryPermissionErrors sets them back to PENDING.
                        if (action.state == "ERROR") { failed++; continue }
                        val payload = try {
                            JSONObject(action.json)
                        } catch (e: Exception) {
                            // A payload that does not parse becomes ERROR, and the pass moves on
                            // to the next row.
                            outbox.mark(action.id, "ERROR", "Datos locales ilegibles. Revisa el movimiento.")
                            failed++
                            continue
                        }
                        val referencedLocal = listOf("customerId", "motorcycleId", "orderId", "partId")
                            .map { payload.optString(it) }.filter { it.isNotBlank() }
                        // A status change waits while an earlier one for the same order is rejected.
                        if (action.action == "setOrderStatus" && actions.any {
                                // Matches a rejected status change for the same order with an
                                // earlier or equal timestamp.
                                it.id != action.id &&
                                    it.state == "ERROR" &&
                                    it.action == "setOrderStatus" &&
                                    it.payload?.optString("orderId") == payload.optString("orderId") &&
                                    it.timestamp <= action.timestamp
                            }
                        ) {
                            deferred++
                            continue
                        }
                        // Records that refer to entries still queued locally are held back.
                        if (referencedLocal.any { it in localIds }) {
                            deferred++
                            continue
                        }
                        try {
                            val result = client.createFromMobile(action.action, payload, action.id)
                            // Success needs ok, saved and an echoed requestId equal to the row id.
                            // Any other reply is thrown into the catch below as a non-HTTP error,
                            // which leaves the row PENDING and ends the pass.
                            if (!result.optBoolean("ok") ||
                                result.optString("requestId") != action.id ||
                                !result.optBoolean("saved")
                            ) {
                                throw IllegalStateException(
                                    "Windows no confirmó el movimiento. Reintento seguro pendiente.")
                            }
                            outbox.mark(action.id, "SENT")
                            localIds -= action.id
                            sent++
                        } catch (error: Exception) {
                            val code = (error as? LanRequestException)?.httpCode
                            val serverCode = (error as? LanRequestException)?.serverCode
                            // These codes count as definite rejections. The row becomes ERROR with
                            // the server's message, and the loop goes on.
                            if (code == 400 || code == 403 || code == 409 ||
                                serverCode == "VALIDATION" || serverCode == "CONFLICT"
                            ) {
                                outbox.mark(action.id, "ERROR", error.message.orEmpty())
                                failed++
                                continue
                            }
                            // Any other failure keeps the row PENDING with its message and ends
                            // the pass, so later rows wait and queue order is kept for the next
                            // sync.
                            outbox.mark(action.id, "PENDING", error.message.orEmpty())
                            // A session problem is recognized by the word "sesión" in the message,
                            // by HTTP 401, or by the profile having been cleared during the pass.
                            if (error.message.orEmpty().contains("sesión", ignoreCase = true) ||
                                code == 401 ||
                                client.currentProfile() == null
                            ) {
                                return@withContext SyncOutcome(
                                    "$sent enviados. Inicia sesión para continuar.",
                                    needsLogin = true, sent = sent, failed = failed)
                            }
                            return@withContext SyncOutcome(
                                "$sent enviados. La conexión falló; Windows recibirá los pendientes al reconectarse.",
                                retryLater = true, sent = sent, failed = failed)
                        }
                    }
                    // Re-reads the table after the pass. remaining counts PENDING rows, including
                    // deferred ones and those never reached.
                    val remaining = outbox.pending(profile).count { it.state == "PENDING" }
                    val message = when {
                        // For example, sent 2, failed 1 and remaining 3 give "2 enviados. 1
                        // requieren revisión; 3 pendientes."
                        failed > 0 -> "$sent enviados. $failed requieren revisión; $remaining pendientes."
                        remaining > 0 -> "$sent enviados. $deferred esperan que se sincronice otro registro."
                        else -> "$sent operaciones sincronizadas con Windows."
                    }
                    // retryLater is set only when rows are still pending and none was rejected in
                    // this pass.
                    SyncOutcome(message, retryLater = remaining > 0 && failed == 0, sent = sent, failed = failed)
                } finally {
                    // Runs on every exit from the try, including the early return when nothing is
                    // queued.
                    outbox.close()
                }
            }
        }
    }
}
