/*
 * Reads a JSON release manifest from an update root, then downloads, hash-checks and stores the
 * APK it names. available() validates the manifest into an UpdateRelease, or returns null when the
 * release is unpublished or not newer. download() reuses a cached file that passes verify();
 * otherwise it streams the APK into a .partial file and renames it only after the size and SHA-256
 * both match. Every request goes through connection(), which rejects URLs outside the root.
 */
package com.ralderel.mototaller.update

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateRepository{
    // The system property mototaller.updates.root points both at another host (the stand-in on 127.0.0.1).
    private val MANIFEST get() = "$ROOT/release-info.json"
    /**
     * Being a getter, the property is read on every access, so MANIFEST and the prefix check in
     * connection() always use the current value.
     */
    private val ROOT get() = System.getProperty("mototaller.updates.root")?:"https://updates.example/nuevo-cliente/android/releases"
    /**
     * 150 MiB, which is 157,286,400 bytes, the upper bound for sizeBytes. The lower bound is
     * 1,000,000.
     */
    private const val MAX_APK = 150L * 1024L * 1024L
    // Releases with this version code or lower are not offered as updates.
    private const val CURRENT_VERSION_CODE = 17
    /**
     * The character class has no slash, so a filename cannot name another directory. A ".."
     * sequence is still allowed here and is rejected separately in available().
     */
    private val namePattern = Regex("^MotoTaller-Cliente-Preview-[0-9A-Za-z._-]+\\.apk$")
    /**
     * A hex SHA-256 digest is exactly 64 characters. Either case is accepted; the value is
     * uppercased before storing so it compares equal to the "%02X" output.
     */
    private val hashPattern = Regex("^[A-Fa-f0-9]{64}$")
    /**
     * Redirects are not followed, so a 3xx response fails the callers' 200 checks instead of being
     * fetched from another location.
     */
    private fun connection(url:String):HttpURLConnection{require(url.startsWith("$ROOT/")){"Dirección de actualización no autorizada"};return(URL(url).openConnection() as HttpURLConnection).apply{instanceFollowRedirects=false;connectTimeout=12000;readTimeout=20000;useCaches=false;setRequestProperty("Cache-Control","no-cache")}}
    // The manifest is read up to one byte past 16 KiB so that oversized responses can be rejected.
    suspend fun available():UpdateRelease?=withContext(Dispatchers.IO){val c=connection(MANIFEST);try{check(c.responseCode==200){"No se pudo consultar el servidor de actualizaciones"};val body=ByteArray(16*1024+1);val length=c.inputStream.use{input->var total=0;while(total<body.size){val n=input.read(body,total,body.size-total);if(n<0)break;total+=n};total};require(length in 1..16*1024){"Respuesta de actualización inválida"};val o=JSONObject(String(body,0,length,Charsets.UTF_8));if(!o.optBoolean("published",false))return@withContext null;val code=o.getInt("versionCode");if(code<=CURRENT_VERSION_CODE)return@withContext null;val version=o.getString("version");val filename=o.getString("filename");val hash=o.getString("sha256");val size=o.getLong("sizeBytes");require(namePattern.matches(filename)&&!filename.contains("..")){"Nombre de APK inválido"};require(hashPattern.matches(hash)){"Huella de seguridad inválida"};require(size in 1_000_000L..MAX_APK){"Tamaño de APK inválido"};require(code in 1..100_000_000){"Versión de APK inválida"};return@withContext UpdateRelease(code,version,filename,size,hash.uppercase(),o.optString("notes","Mejoras y correcciones de MotoTaller Cliente"))}finally{c.disconnect()}}
    /**
     * Progress is total*100/size, so 30,000,000 of 60,000,000 bytes reports 50. On any exception
     * the partial file is deleted and the error rethrown. An existing final file is deleted so the
     * rename has no target.
     */
    suspend fun download(context:Context,release:UpdateRelease,onProgress:(Int)->Unit):File=withContext(Dispatchers.IO){val dir=File(context.cacheDir,"verified_updates").apply{mkdirs()};val final=File(dir,release.filename);if(final.isFile&&verify(final,release))return@withContext final;val tmp=File(dir,"${release.filename}.partial");tmp.delete();val c=connection("$ROOT/${release.filename}");try{require(c.responseCode==200){"No se pudo descargar la actualización"};val digest=MessageDigest.getInstance("SHA-256");var total=0L;c.inputStream.use{input->tmp.outputStream().use{output->val buffer=ByteArray(64*1024);while(true){val n=input.read(buffer);if(n<0)break;total+=n;require(total<=release.size){"La descarga excede el tamaño permitido"};digest.update(buffer,0,n);output.write(buffer,0,n);onProgress((total*100/release.size).toInt().coerceIn(0,100))}}};require(total==release.size){"Descarga incompleta"};require(digest.digest().joinToString(""){"%02X".format(it)}==release.sha256){"La integridad del archivo no coincide"};if(final.exists())final.delete();check(tmp.renameTo(final)){"No se pudo preparar la APK"};final}catch(error:Exception){tmp.delete();throw error}finally{c.disconnect()}}
    /**
     * The cheap length check runs first, so a file of the wrong size is rejected without being
     * hashed.
     */
    fun verify(file:File,release:UpdateRelease):Boolean{if(!file.isFile||file.length()!=release.size)return false;val digest=MessageDigest.getInstance("SHA-256");file.inputStream().use{val buffer=ByteArray(64*1024);while(true){val n=it.read(buffer);if(n<0)break;digest.update(buffer,0,n)}};return digest.digest().joinToString(""){"%02X".format(it)}==release.sha256}
}
