package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import java.io.IOException
import org.json.JSONObject

/**
 * The reception's direct calls to the workshop server. It is LanConnection's own client and session
 * under the reception's names: no second HTTP client, the same errors (LanRequestException with the
 * server's message, IOException when the server cannot be reached). Blocking; call it off the main
 * thread.
 */
object LanApi {
    class Response(val body: String)

    fun post(context: Context, profile: LanProfile, path: String, json: JSONObject): Response =
        Response(LanConnection(context).authorized(profile.server, path, json))

    /** Sends each photo as its own request ({"category","fileName","imageBase64"}), so one large photo never holds all of them in memory. */
    fun postPhotos(context: Context, profile: LanProfile, path: String, uris: List<Uri>): List<Response> =
        uris.mapIndexed { index, uri ->
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("No se pudo leer la foto ${index + 1}.")
            post(context, profile, path, JSONObject()
                .put("category", "RECEPCION")
                .put("fileName", "recepcion_${index + 1}.jpg")
                .put("imageBase64", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        }
}
