package com.raltaro.android.core.update

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a manifest's APK into the app cache (`cache/updates/`) and checks its size and
 * SHA-256 against the manifest; a mismatch deletes the file and fails.
 */
class UpdateDownloader(
    private val context: Context,
    private val httpClient: OkHttpClient,
) {
    suspend fun download(
        manifest: UpdateManifest,
        onProgress: (bytesDownloaded: Long, totalBytes: Long) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        val file = File(File(context.cacheDir, "updates"), "raltaro-${manifest.build}.apk")
        runCatching {
            val artifact = manifest.artifact ?: throw IOException("该版本不支持应用内更新")
            file.parentFile?.mkdirs()
            val request = Request.Builder().url(artifact.url).get().build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("下载失败：HTTP ${response.code}")
                val body = response.body ?: throw IOException("下载失败：空响应")
                var done = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            onProgress(done, artifact.size)
                        }
                    }
                }
            }
            if (file.length() != artifact.size) throw IOException("安装包大小不符")
            if (!artifact.sha256.equals(UpdateRules.sha256(file), ignoreCase = true)) {
                throw IOException("安装包校验失败")
            }
            file
        }.onFailure { file.delete() }
    }
}
