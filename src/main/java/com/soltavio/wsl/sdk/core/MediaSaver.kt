/*
 * Saves an image or video from an http(s) URL or a base64 data URL into the shared DCIM/WSL folder
 * through MediaStore. saveFromUrl trims the input, checks the write permission on legacy devices
 * and dispatches by scheme. The remote path downloads with OkHttp and infers the video flag and
 * MIME type from the Content-Type header, the file name or the URL. The data path accepts only
 * image types. Both paths end in writeToMediaStore, which copies the stream under a 50 MiB cap and
 * deletes the inserted entry on any failure. Failures are thrown as IllegalArgumentException or
 * IllegalStateException whose message is a short code: invalid_url, permission, storage or
 * native_error.
 */
package com.soltavio.wsl.sdk.core

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.ContextCompat
import com.soltavio.wsl.sdk.WSLTaskSDK
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.Locale

/**
 * 下载并保存图片/视频到相册 DCIM/WSL/
 */
internal object MediaSaver {
    /**
     * Cap of 50 MiB (52,428,800 bytes). It is checked against Content-Length, against the decoded
     * data-URL size and against the bytes actually copied.
     */
    private const val maxDownloadBytes = 50L * 1024L * 1024L
    private val userAgent = "WSL-SDK/${WSLTaskSDK.getVersion()}"
    /**
     * Matches backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
     * ASCII control characters; each one in a caller-supplied name becomes an underscore.
     */
    private val invalidNameChars = Regex("""[\\/:*?\"<>|\x00-\x1F]""")

    /**
     * Created on the first remote download and then shared by all later calls.
     */
    private val httpClient: OkHttpClient by lazy { OkHttpClient() }

    // Android 9 及以下写入公共目录需要存储写权限
    fun isLegacyStorage(): Boolean = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P

    /**
     * Blocks the calling thread for remote URLs. It returns true on success and never returns
     * false, because every failure is thrown.
     */
    fun saveFromUrl(context: Context, url: String, fileName: String?): Boolean {
        val trimmed = url.trim()
        if (trimmed.isBlank()) throw IllegalArgumentException("invalid_url")
        val legacy = isLegacyStorage()
        if (legacy && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("permission")
        }
        return when {
            trimmed.startsWith("data:", ignoreCase = true) ->
                saveDataUrl(context, trimmed, fileName)
            trimmed.lowercase(Locale.ROOT).startsWith("https://") ||
                trimmed.lowercase(Locale.ROOT).startsWith("http://") ->
                saveRemoteUrl(context, trimmed, fileName)
            else -> throw IllegalArgumentException("invalid_url")
        }
    }

    private fun saveRemoteUrl(context: Context, url: String, fileName: String?): Boolean {
        // OkHttp's url() throws for an unparseable URL, and that is reported as invalid_url
        // instead of the library exception.
        val request = try {
            Request.Builder()
                .url(url)
                .header("Accept", "image/*,video/*,*/*;q=0.8")
                .header("User-Agent", userAgent)
                .get()
                .build()
        } catch (_: Throwable) {
            throw IllegalArgumentException("invalid_url")
        }
        // execute() runs synchronously, and a network failure there is reported as native_error;
        // use closes the response on every exit path, including the throws below.
        runCatching { httpClient.newCall(request).execute() }.getOrElse { throw IllegalStateException("native_error") }.use { response ->
            if (!response.isSuccessful) {
                // The status code is logged with the URL cut to 120 characters, while the caller
                // only sees native_error.
                WslLog.logInfo("WSL-SaveImage", "http ${response.code} url=${url.take(120)}")
                throw IllegalStateException("native_error")
            }
            val body = response.body ?: throw IllegalStateException("native_error")
            // contentLength() is -1 when the server sends no length, so that case passes here and
            // the copy loop enforces the cap instead.
            if (body.contentLength() > maxDownloadBytes) throw IllegalStateException("storage")
            val headerMime = response.header("Content-Type")
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
                .orEmpty()
            // An HTML page or JSON body is refused rather than stored as media.
            if (headerMime.contains("text/html") || headerMime.contains("application/json")) {
                throw IllegalStateException("native_error")
            }
            val videoExts = listOf("mp4", "mov", "webm", "mkv", "3gp", "avi")
            // An image/ or video/ header decides on its own. Otherwise the file-name or URL
            // extension decides: for example, application/octet-stream with URL .../clip.MOV?x=1
            // gives extension mov, so isVideo is true.
            val isVideo = headerMime.startsWith("video/") ||
                (!headerMime.startsWith("image/") &&
                    (videoExts.contains(extensionOf(fileName.orEmpty())) || videoExts.contains(extensionOf(url))))
            val mimeType = resolveMimeType(headerMime, fileName, url, isVideo)
            val name = buildFileName(fileName, isVideo, mimeType)
            // The return inside use exits saveRemoteUrl only after both the stream and the
            // response are closed.
            body.byteStream().use { input ->
                return writeToMediaStore(context, input, name, mimeType, isVideo)
            }
        }
    }

    private fun saveDataUrl(context: Context, dataUrl: String, fileName: String?): Boolean {
        // data:<mime>;base64,<payload>
        val comma = dataUrl.indexOf(',')
        // Index 5 is just past the data: prefix, so this rejects an empty header as well as an
        // empty payload after the comma.
        if (comma <= 5 || comma == dataUrl.lastIndex) throw IllegalArgumentException("invalid_url")
        val meta = dataUrl.substring(5, comma)
        if (!meta.contains("base64", ignoreCase = true)) throw IllegalArgumentException("invalid_url")
        // An empty type before the first semicolon, as in data:;base64,..., defaults to image/png.
        val mimeType = meta.substringBefore(';').trim().lowercase(Locale.ROOT).ifBlank { "image/png" }
        if (!mimeType.startsWith("image/")) throw IllegalArgumentException("invalid_url")
        // Malformed base64 makes decode throw, and runCatching turns that into invalid_url.
        val bytes = runCatching {
            Base64.decode(dataUrl.substring(comma + 1).trim(), Base64.DEFAULT)
        }.getOrNull() ?: throw IllegalArgumentException("invalid_url")
        // Unlike the remote path, an empty or oversize data URL is reported as invalid_url, not
        // storage.
        if (bytes.isEmpty() || bytes.size > maxDownloadBytes) throw IllegalArgumentException("invalid_url")
        val name = buildFileName(fileName, isVideo = false, mimeType)
        return ByteArrayInputStream(bytes).use { input ->
            writeToMediaStore(context, input, name, mimeType, isVideo = false)
        }
    }

    private fun writeToMediaStore(
        context: Context,
        input: InputStream,
        displayName: String,
        mimeType: String,
        isVideo: Boolean,
    ): Boolean {
        val resolver = context.contentResolver
        val relativePath = Environment.DIRECTORY_DCIM + "/WSL"
        // On Android 10 and later the item is placed by RELATIVE_PATH; earlier releases need a
        // real file under public DCIM, recorded in the DATA column.
        val useScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        var legacyFile: File? = null
        if (!useScopedStorage) {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "WSL",
            )
            if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException("storage")
            legacyFile = File(dir, displayName)
        }

        val values = ContentValues().apply {
            if (isVideo) {
                put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Video.Media.MIME_TYPE, mimeType)
                if (useScopedStorage) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, relativePath)
                    // IS_PENDING=1 hides the entry from other apps until the copy finishes and the
                    // flag is cleared.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                } else {
                    @Suppress("DEPRECATION")
                    put(MediaStore.Video.Media.DATA, legacyFile!!.absolutePath)
                }
            } else {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                if (useScopedStorage) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                } else {
                    @Suppress("DEPRECATION")
                    put(MediaStore.Images.Media.DATA, legacyFile!!.absolutePath)
                }
            }
        }

        val collection = if (isVideo) {
            if (useScopedStorage) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }
        } else {
            if (useScopedStorage) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
        }

        // A null from insert means no row exists yet, so nothing has to be deleted.
        val uri = resolver.insert(collection, values) ?: throw IllegalStateException("storage")
        return try {
            resolver.openOutputStream(uri)?.use { output ->
                var total = 0L
                val buffer = ByteArray(8 * 1024)
                // The cap counts bytes actually read because the declared length may be absent; a
                // 60 MiB stream fails as soon as total passes 52,428,800.
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    if (total > maxDownloadBytes) throw IllegalStateException("storage")
                    output.write(buffer, 0, read)
                }
                // A zero-byte body is treated as a failure, so no empty gallery entry remains.
                if (total <= 0L) throw IllegalStateException("storage")
            } ?: throw IllegalStateException("storage")

            // Clearing IS_PENDING publishes the item; on older releases the media scanner is
            // pointed at the written file instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(
                    uri,
                    ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                    null,
                    null,
                )
            } else {
                legacyFile?.let { file ->
                    MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType), null)
                }
            }
            true
        } catch (error: Throwable) {
            // The partially written row is removed first, ignoring any error from the delete
            // itself.
            runCatching { resolver.delete(uri, null, null) }
            // The method's own IllegalStateException codes pass through unchanged,
            // SecurityException becomes permission, and anything else is logged and reported as
            // storage.
            when (error) {
                is IllegalStateException -> throw error
                is SecurityException -> throw IllegalStateException("permission")
                else -> {
                    WslLog.logInfo("WSL-SaveImage", "write fail name=$displayName msg=${error.message}")
                    throw IllegalStateException("storage")
                }
            }
        }
    }

    /**
     * The header type is used as is, except that image/jpg becomes image/jpeg. Otherwise the
     * file-name extension, then the URL's, picks from a fixed table, falling back to video/mp4 or
     * image/png.
     */
    private fun resolveMimeType(headerMime: String, fileName: String?, url: String, isVideo: Boolean): String {
        if (headerMime.startsWith("image/") || headerMime.startsWith("video/")) {
            return if (headerMime == "image/jpg") "image/jpeg" else headerMime
        }
        val ext = extensionOf(fileName.orEmpty()).ifBlank { extensionOf(url) }
        return if (isVideo) {
            when (ext) {
                "mov" -> "video/quicktime"
                "webm" -> "video/webm"
                "mkv" -> "video/x-matroska"
                "3gp" -> "video/3gpp"
                "avi" -> "video/x-msvideo"
                else -> "video/mp4"
            }
        } else {
            when (ext) {
                "jpg", "jpeg" -> "image/jpeg"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                else -> "image/png"
            }
        }
    }

    /**
     * Example: "a/b:c" becomes "a_b_c", which has no dot and so gets ".png" for image/png. "..."
     * trims to empty and falls back to wsl_<millis>.<ext>.
     */
    private fun buildFileName(fileName: String?, isVideo: Boolean, mimeType: String): String {
        // A video whose MIME type is not a video/ type gets mp4 as the default extension.
        val defaultExt = if (isVideo && !mimeType.startsWith("video/")) {
            "mp4"
        } else {
            when (mimeType.lowercase(Locale.ROOT)) {
                "image/jpeg", "image/jpg" -> "jpg"
                "image/png" -> "png"
                "image/gif" -> "gif"
                "image/webp" -> "webp"
                "video/mp4" -> "mp4"
                "video/quicktime" -> "mov"
                "video/webm" -> "webm"
                "video/x-matroska" -> "mkv"
                "video/3gpp" -> "3gp"
                "video/x-msvideo" -> "avi"
                else -> if (mimeType.startsWith("video/")) "mp4" else "png"
            }
        }
        val defaultName = "wsl_${System.currentTimeMillis()}.$defaultExt"
        val raw = fileName?.trim().orEmpty()
        if (raw.isBlank()) return defaultName
        val safe = invalidNameChars.replace(raw, "_").trim().trim('.').take(200)
        // A result of just "_" (a single bad character) or one containing ".." is replaced by the
        // generated name.
        if (safe.isBlank() || safe == "_" || safe.contains("..")) return defaultName
        // Any dot keeps the caller's extension, so photo.JPG stays unchanged even when the MIME
        // type says png.
        return if (safe.contains('.')) safe else "$safe.$defaultExt"
    }

    private fun extensionOf(value: String): String {
        val pathPart = value.substringBefore('?').substringAfterLast('/').substringAfterLast('\\')
        return pathPart.substringAfterLast('.', "").lowercase(Locale.ROOT).replace(Regex("""[^a-z0-9]"""), "")
    }
}
