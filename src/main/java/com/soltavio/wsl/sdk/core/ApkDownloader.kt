/*
 * Downloads an APK into a cache file with OkHttpClientProvider's client, continuing an existing
 * partial file with a Range request, and checks that the result is an APK. Error messages carry
 * the markers DownloadFailureHandler looks for ("HTTP <code>", "下载地址异常", "不是有效 APK").
 */
package com.soltavio.wsl.sdk.core

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import okhttp3.Request

internal object ApkDownloader {

    /**
     * onProgress gets (downloadedBytes, totalBytes or -1, url) once the response arrives and after
     * every chunk. Setting [cancelled] stops the transfer with a CancellationException and keeps
     * the partial file.
     */
    fun download(
        context: Context,
        url: String,
        file: File,
        config: ApkDownloadConfig,
        cancelled: AtomicBoolean,
        onProgress: (Long, Long, String) -> Unit,
    ): File {
        if (cancelled.get()) throw CancellationException("cancelled")
        val client = OkHttpClientProvider()
        var existing = if (config.enableResume) file.length() else 0L
        fun request(target: String) = Request.Builder().url(target)
            .apply { if (existing > 0) header("Range", "bytes=$existing-") }
            .build()

        var response = client.newCall(request(url)).execute()
        //  客户端不自动跟随重定向，这里逐跳跟随（最多 5 跳）
        repeat(5) {
            val next = response.takeIf { it.isRedirect }?.header("Location")
                ?.let { response.request.url.resolve(it) } ?: return@repeat
            response.close()
            response = client.newCall(request(next.toString())).execute()
        }
        response.use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val type = resp.header("Content-Type").orEmpty()
            if (type.startsWith("text/", ignoreCase = true)) throw IOException("下载地址异常 Content-Type=$type")
            //  服务端不支持 Range（返回 200）时从头写
            if (resp.code != 206) existing = 0L
            val body = resp.body!!
            val length = body.contentLength()
            val total = if (length >= 0) existing + length else -1L
            var downloaded = existing
            onProgress(downloaded, total, url)
            val raf = RandomAccessFile(file, "rw").apply { setLength(existing); seek(existing) }
            RandomAccessFileOutputStream(raf).use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled.get()) throw CancellationException("cancelled")
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        downloaded += n
                        onProgress(downloaded, total, url)
                    }
                }
            }
        }
        if (!isValidApk(file)) {
            file.delete()
            throw IOException("下载文件不是有效 APK")
        }
        return file
    }

    /** An APK is a zip archive with an AndroidManifest.xml entry. */
    fun isValidApk(file: File): Boolean =
        runCatching { ZipFile(file).use { it.getEntry("AndroidManifest.xml") != null } }.getOrDefault(false)
}
