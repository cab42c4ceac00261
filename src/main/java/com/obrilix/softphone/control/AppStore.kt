package com.obrilix.softphone.control

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppStore {

  /**
   * Ends with '/', so file names are appended directly.
   */
  const val APP_STORE = "https://apps.example/dl/"
  // The host that serves the APKs. Updates are downloaded only from this
  // host, and a release must carry a checksum, either the caller's or one
  // listed in this host's catalogue.
  const val HOST = "apps.example"

  // Catalogue name of this softphone.
  const val ENTRY_NAME = "TV365 Agent (Android)"

  /**
   * Six attempts means at most five waits, 44 seconds in all.
   */
  private const val ATTEMPTS = 6

  // Refuses any connection to a host other than the store.
  private val storeOnly = Interceptor { chain ->
    val host = chain.request().url.host
    // Host names are case-insensitive. As a network interceptor, this check runs again for every
    // redirect hop.
    if (!host.equals(HOST, ignoreCase = true)) {
      throw IOException("refused: updates come only from $HOST, not $host")
    }
    chain.proceed(chain.request())
  }

  // Catalogue checks need a timely answer.
  private val http = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .callTimeout(30, TimeUnit.SECONDS)
    .addNetworkInterceptor(storeOnly)
    .build()

  // Downloads get longer timeouts. The store-only check still runs on every
  // network request, redirects included.
  private val downloadClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .addNetworkInterceptor(storeOnly)
    .build()

  @Volatile var lastError: String = ""
    private set

  // One release line of the catalogue.
  data class Build(
    val version: String,
    val file: String,
    val sha256: String?,
    val size: Long,
  ) {
    val url: String get() = urlFor(file)
  }

  // Catalogue answer: a build (null when the store lists no softphone for
  // this platform) or a failure.
  sealed class Latest {
    data class Ok(val build: Build?) : Latest()
    data class Failed(val message: String) : Latest()
  }

  // ── Version comparison ────────────────────────────────────────────────

  private fun versionParts(v: String?): List<Int> =
    (v?.takeIf { it.isNotBlank() } ?: "0").split('.', '-').map { part ->
      part.trim().takeWhile { it.isDigit() }.toIntOrNull() ?: 0
    }

  // Compares dot versions numerically: 2.3.18 < 2.3.19 < 2.3.20.
  fun cmp(a: String?, b: String?): Int {
    val pa = versionParts(a)
    val pb = versionParts(b)
    for (i in 0 until maxOf(pa.size, pb.size)) {
      // Missing parts count as 0, so "1.2" equals "1.2.0". A part keeps only its leading digits,
      // so "2.3.18-rc1" reads as [2, 3, 18, 0].
      val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
      if (d != 0) return if (d > 0) 1 else -1
    }
    return 0
  }

  // ── File names ────────────────────────────────────────────────────────

  // Accepts only a plain APK file name: whatever arrives is about to be
  // fetched from the store, so slashes, backslashes and any other character
  // outside [A-Za-z0-9._-] are refused before they touch a URL.
  private fun safeFile(name: String?): String? =
    name?.trim()?.takeIf { it.matches(Regex("^[A-Za-z0-9._-]{1,120}\\.apk$")) }

  // Reduces an entry of the catalogue, or anything else a caller hands over,
  // to the bare APK file name it names.
  fun fileOf(urlOrFile: String?): String? {
    val s = urlOrFile?.trim() ?: return null
    // The query, fragment and path are cut off before decoding. An encoded slash such as "%2F"
    // therefore only turns into '/' afterwards, where safeFile rejects it. Example:
    // ".../dl/x%2D1.apk?v=2" becomes "x%2D1.apk" and then "x-1.apk".
    val bare = s.substringBefore('?').substringBefore('#').substringAfterLast('/')
    val decoded = runCatching { URLDecoder.decode(bare, "UTF-8") }.getOrDefault(bare)
    return safeFile(decoded)
  }

  // Store URL of an APK file. Spaces are percent-encoded, not '+', so the URL
  // names the file exactly as the catalogue does.
  fun urlFor(file: String): String {
    val quoted = URLEncoder.encode(file, "UTF-8").replace("+", "%20")
    return APP_STORE + quoted
  }

  // ── Catalogue ─────────────────────────────────────────────────────────

  // Highest-version android build of the softphone in the store catalogue.
  fun latest(): Latest = try {
    http.newCall(
      Request.Builder().url(APP_STORE + "manifest.json").header("Cache-Control", "no-cache").build()
    ).execute().use { resp ->
      if (!resp.isSuccessful) {
        Latest.Failed("$HOST answered HTTP ${resp.code}")
      } else {
        // An empty body makes JSONObject throw, which is reported as an unreadable catalogue.
        val apps = JSONObject(resp.body?.string().orEmpty()).optJSONArray("apps")
          ?: return Latest.Failed("$HOST sent no app list")
        var best: Build? = null
        for (i in 0 until apps.length()) {
          val a = apps.optJSONObject(i) ?: continue
          if (a.optString("name") != ENTRY_NAME) continue
          // An entry without a platform counts as android.
          if (a.optString("platform", "android") != "android") continue
          val file = safeFile(a.optString("file")) ?: continue
          val candidate = Build(
            version = a.optString("version"),
            file = file,
            sha256 = a.optString("sha256").lowercase(Locale.ROOT).let { if (it.length == 64) it else null },
            size = a.optLong("size", 0L),
          )
          if (best == null || cmp(candidate.version, best.version) > 0)
            best = candidate
        }
        Latest.Ok(best)
      }
    }
  } catch (e: IOException) {
    // IOException has to be caught before the general Exception, so network failures keep their
    // own message.
    Latest.Failed("Could not reach $HOST")
  } catch (e: Exception) {
    Latest.Failed("$HOST sent an unreadable catalogue")
  }

  // ── Download + install ────────────────────────────────────────────────

  // Downloads the APK (resuming whatever survives of an interrupted transfer),
  // verifies its SHA-256 and hands the verified file to the installer. The
  // hash is the caller's when it passes a valid one, otherwise the one the
  // store catalogue lists for this file. Returns false with [lastError] set
  // when anything fails; [onProgress] is fired with ~1Hz updates of
  // (bytesSoFar, totalBytes) with totalBytes = -1 when the length is unknown.
  fun install(
    context: Context,
    version: String,
    urlOrFile: String,
    sha256: String?,
    onProgress: ((Long, Long) -> Unit)? = null,
  ): Boolean {
    lastError = ""
    // Only the bare file name of the caller's value is used; the file itself
    // is always fetched from the store.
    val file: String = fileOf(urlOrFile)
      ?: return fail("refused: not an app file: $urlOrFile")
    // The caller's hash is used when valid; the catalogue's only when it
    // lists this very file.
    val expected: String = sha256?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.length == 64 }
      ?: (latest() as? Latest.Ok)?.build?.takeIf { it.file == file }?.sha256
      ?: return fail("refused: no checksum for $file")
    val dir = File(context.getExternalFilesDir(null), "updates").apply { mkdirs() }
    // Characters outside [0-9A-Za-z._-] are dropped, so the version cannot put a path separator
    // into the name.
    val safeName = "acme-dialer-${version.replace(Regex("[^0-9A-Za-z._-]"), "")}.apk"
    val dest = File(dir, safeName)
    val part = File(dir, "$safeName.part")
    // Partial downloads of any other version are of no use and must not eat
    // the phone's storage.
    dir.listFiles()?.filter { it.name.endsWith(".part") && it != part }?.forEach { it.delete() }

    var total = -1L
    var lastMessage = ""
    for (attempt in 1..ATTEMPTS) {
      // The length is measured again on each attempt, so a retry resumes from whatever reached the
      // disk.
      val have = if (part.exists()) part.length() else 0L
      try {
        val request = Request.Builder().url(urlFor(file)).apply {
          if (have > 0) header("Range", "bytes=$have-")
        }.build()
        downloadClient.newCall(request).execute().use { resp ->
          when {
            // 416 to a range request: either the file finished downloading on
            // an earlier attempt, or what was kept is wrong and has to start over.
            resp.code == 416 && have > 0 -> {
              // A leftover part counts as finished only when an earlier attempt of this call
              // learned the total. At the start of a call total is still -1, so a 416 there
              // discards the part and the next attempt downloads from zero.
              if (have >= total && total > 0) Unit
              else { part.delete(); throw IOException("range refused, starting over") }
            }
            resp.code == 206 -> {
              // "bytes 1000-70999/71000" gives 71000. A "*" or absent total keeps the previous
              // value.
              total = resp.header("Content-Range")?.contentRangeTotal() ?: total
              Log.i("InterconnectSoftphone", "[update] resuming $file at $have of $total bytes (attempt $attempt)")
              copy(resp.body?.byteStream() ?: throw IOException("empty body"), part, append = true,
                start = have, total = total, onProgress = onProgress)
            }
            // A server that ignores Range answers 200 with the whole file. The part is then
            // rewritten from zero rather than appended to.
            resp.isSuccessful -> {
              // An unknown length leaves total at -1, and the loop then stops after the first
              // transfer that ends without an error.
              total = resp.body?.contentLength()?.takeIf { it > 0 } ?: -1L
              copy(resp.body?.byteStream() ?: throw IOException("empty body"), part, append = false,
                start = 0L, total = total, onProgress = onProgress)
            }
            resp.code == 403 || resp.code == 404 || resp.code == 410 ->
              return fail("$HOST answered HTTP ${resp.code} for $file")
            else -> throw IOException("HTTP ${resp.code}")
          }
        }
        // Complete only when the promised length is on disk (or no length is
        // known); a connection may close early without an exception.
        if (total < 0 || part.length() >= total) break
        lastMessage = "connection closed at ${mb(part.length())} of ${mb(total)} MB"
      } catch (e: IOException) {
        lastMessage = e.message ?: "network error"
        Log.i("InterconnectSoftphone",
          "[update] attempt $attempt of $ATTEMPTS: $lastMessage (${part.length()} bytes so far)")
      } catch (e: Exception) {
        return fail("download failed: ${e.message}")
      }
      if (attempt < ATTEMPTS) {
        // Backs off 2s, 4s, 8s, 15s, 15s.
        try { Thread.sleep(minOf(2_000L shl (attempt - 1), 15_000L)) }
        catch (_: InterruptedException) { return fail("interrupted") }
      }
    }
    if (!part.exists() || part.length() == 0L || (total > 0 && part.length() < total))
      return fail("download failed after $ATTEMPTS attempts: $lastMessage" +
        if (part.exists() && total > 0) " (${mb(part.length())} of ${mb(total)} MB)" else "")

    val got = sha256Of(part)
    if (got != expected) {
      part.delete()  // a bad file must not survive to fool a later attempt
      return fail("checksum mismatch for $file")
    }
    // renameTo can fail while the target exists, so any earlier copy under the same name is
    // removed first.
    dest.delete()
    if (!part.renameTo(dest)) return fail("could not place $file")
    // The authority must match the FileProvider declared in the manifest, and dest must lie under
    // one of its configured paths. Otherwise this call throws.
    val uri = FileProvider.getUriForFile(context, "com.techvision.ucdialer.fileprovider", dest)
    val intent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, "application/vnd.android.package-archive")
      // NEW_TASK is required when context is not an Activity. The read grant lets the installer
      // open the content URI.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
    context.startActivity(intent)
    Log.i("InterconnectSoftphone", "[update] $file from $HOST verified, install prompt shown")
    return true
  }

  // "14% (10.2 of 71.3 MB)" when the length is known, otherwise just the
  // megabytes so far.
  fun progressText(done: Long, total: Long): String =
    if (total > 0) "${(done * 100 / total).toInt()}% (${mb(done)} of ${mb(total)} MB)"
    else "${mb(done)} MB so far"

  /**
   * Divides by 2^20, so 5,242,880 bytes gives "5.0".
   */
  fun mb(n: Long): String =
    String.format(Locale.US, "%.1f", n / 1_048_576.0)

  private fun fail(why: String): Boolean {
    lastError = why
    Log.i("InterconnectSoftphone", "[update] $why")
    return false
  }

  // The overall file length out of a "bytes start-end/total" Content-Range.
  private fun String.contentRangeTotal(): Long? =
    substringAfter('/', "").trim().toLongOrNull()?.takeIf { it > 0 }

  // Copies the stream to the file (appending when resuming), reports progress
  // about once a second and once more at the end.
  private fun copy(inp: InputStream, part: File, append: Boolean,
    start: Long, total: Long, onProgress: ((Long, Long) -> Unit)?) {
    var done = start
    inp.use { input ->
      val fos = FileOutputStream(part, append)
      fos.use {
        val buf = ByteArray(65536)
        // Starting at 0 makes the first chunk report progress immediately.
        var lastTick = 0L
        while (true) {
          val n = input.read(buf)
          if (n < 0) break
          fos.write(buf, 0, n)
          done += n
          val now = System.currentTimeMillis()
          if (onProgress != null && now - lastTick >= 1000) {
            lastTick = now
            onProgress(done, total)
          }
        }
      }
    }
    // A final report always follows, even if less than a second has passed since the last one.
    onProgress?.invoke(done, total)
  }

  private fun sha256Of(f: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().use { input ->
      val buf = ByteArray(65536)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        md.update(buf, 0, n)
      }
    }
    // "%02x" prints each byte as two unsigned lowercase digits, so negative bytes show as "ff" and
    // similar. The result is always 64 lowercase characters.
    return md.digest().joinToString("") { "%02x".format(it) }
  }
}
