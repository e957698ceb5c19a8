/*
 * Keeps the app's in-app update status as one StateFlow that moves through checking, availability,
 * download and install. Cold start and throttled checks reuse the manifest cached in the store,
 * while a successful fetch is saved first and then judged. applyManifest decides what is shown by
 * checking platform, version, rollout and dismissal. Checks are serialized by a mutex, while
 * download, install and dismiss act only when the current state has the matching type.
 */
package com.raltaro.android.core.update

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.raltaro.android.core.data.diag.DiagLog
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 内部更新仓库：拉取 / 缓存 / 灰度判定 / 下载 / 安装。
 *
 * 状态以 [state] 流出；后台任务在 IO 调度器执行。
 * 检查节流（[CHECK_INTERVAL_MS]）避免频繁请求；强制检查跳过节流。
 */
@Singleton
class UpdateRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: UpdateClient,
    private val store: UpdateStore,
    private val downloader: UpdateDownloader,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only checkInternal takes this lock, so download, install and dismiss write the state without
     * waiting for a running check.
     */
    private val mutex = Mutex()

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** 冷启动调用：用磁盘缓存秒出结果。 */
    fun start() {
        // Reads only the cache and never fetches. With no cached manifest the state stays Idle.
        scope.launch {
            refreshFromCache()
        }
    }

    /** 后台检查更新；force 为真时绕过节流。 */
    fun check(force: Boolean = false) {
        scope.launch { checkInternal(force) }
    }

    /**
     * Unlike check, the caller suspends until the check has finished, and throttling is always
     * bypassed.
     */
    suspend fun checkNow() {
        checkInternal(force = true)
    }

    private suspend fun refreshFromCache() {
        // With no cached manifest the state is left as it is.
        val cached = store.cachedManifest() ?: return
        applyManifest(cached, fromCache = true)
    }

    private suspend fun checkInternal(force: Boolean) {
        mutex.withLock {
            val current = _state.value
            // An in-progress download or install must not be replaced by Checking or a cached
            // result; the check is dropped rather than queued.
            if (current is UpdateState.Downloading || current is UpdateState.Installing) return
            // 节流：未到间隔直接用缓存结果收敛界面
            if (!force) {
                // For example, a last check 2 hours ago gives 7,200,000 ms, which is below
                // 21,600,000 ms, so the cached manifest is applied instead of fetching.
                val elapsed = System.currentTimeMillis() - store.lastCheckedAt()
                if (elapsed < CHECK_INTERVAL_MS) {
                    refreshFromCache()
                    return
                }
            }

            _state.value = UpdateState.Checking
            val manifest = client.fetch("internal")
            if (manifest == null) {
                // 拉取无结果：回退到缓存结论，无缓存则回到 Idle
                val cached = store.cachedManifest()
                if (cached != null) applyManifest(cached, fromCache = true) else _state.value = UpdateState.Idle
                return
            }
            // The manifest is saved before it is judged, so the cache holds it even when
            // applyManifest rejects it.
            store.saveManifest(manifest)
            applyManifest(manifest, fromCache = false)
        }
    }

    private suspend fun applyManifest(manifest: UpdateManifest, fromCache: Boolean) {
        // Manifests for other platforms return without writing any state.
        if (manifest.platform != "android") return
        val currentBuild = currentBuild()
        // This is computed before the version test because a required update bypasses both the
        // rollout and the dismissal checks below.
        val required = UpdateRules.requiresUpdate(manifest, currentBuild)
        if (!UpdateRules.isNewer(manifest, currentBuild)) {
            _state.value = UpdateState.UpToDate
            return
        }
        // 灰度判定：仅当本机命中本次发布百分比才提示。
        // 强制更新无视灰度。
        if (!required && !rolloutHit(manifest)) {
            _state.value = UpdateState.UpToDate
            return
        }
        // 用户「忽略此版本」仅作用于非强制更新
        if (!required && store.dismissedBuild() >= manifest.build) {
            _state.value = UpdateState.UpToDate
            return
        }
        _state.value = UpdateState.Available(manifest, required)
        DiagLog.event("update.available", mapOf("build" to manifest.build, "required" to required, "cached" to fromCache))
    }

    /** 启动下载。仅在 Available 状态下有效。 */
    fun download() {
        scope.launch {
            // Any state other than Available, including an active download, makes this a no-op.
            val avail = _state.value as? UpdateState.Available ?: return@launch
            val artifact = avail.manifest.artifact
            if (artifact == null) {
                // 本版本未附 APK：直接失败，避免卡在下载中
                _state.value = UpdateState.Failed("该版本不支持应用内更新", avail.manifest, avail.required)
                return@launch
            }
            _state.value = UpdateState.Downloading(
                manifest = avail.manifest, bytesDownloaded = 0, totalBytes = artifact.size, required = avail.required,
            )
            // Each progress callback replaces the state with a new Downloading value. The initial
            // total comes from the artifact size, and later totals come from the downloader.
            val result = downloader.download(avail.manifest) { done, total ->
                _state.value = UpdateState.Downloading(avail.manifest, done, total, avail.required)
            }
            result.onSuccess { file ->
                _state.value = UpdateState.ReadyToInstall(avail.manifest, file, avail.required)
                DiagLog.event("update.downloaded", mapOf("build" to avail.manifest.build))
            }.onFailure { e ->
                _state.value = UpdateState.Failed(e.message ?: "下载失败", avail.manifest, avail.required)
                DiagLog.event("update.download_failed", mapOf("error" to e.message))
            }
        }
    }

    /** 拉起系统安装器。 */
    @Throws(IOException::class)
    fun install(apk: File, onResult: (Result<Unit>) -> Unit) {
        // If the state is not ReadyToInstall, the installer still runs, but the state is not
        // touched and failures reach only onResult.
        val ready = _state.value as? UpdateState.ReadyToInstall
        if (ready != null) _state.value = UpdateState.Installing(ready.manifest, ready.required)
        UpdateInstaller(context).install(apk) { result ->
            onResult(result)
            // On success the state stays Installing; only failure moves it to Failed.
            if (result.isFailure && ready != null) {
                _state.value = UpdateState.Failed(result.exceptionOrNull()?.message ?: "安装失败", ready.manifest, ready.required)
            }
        }
    }

    /** 用户忽略本版本（仅非强制）：记录被忽略的 build，回到 UpToDate。 */
    fun dismiss() {
        val avail = _state.value as? UpdateState.Available ?: return
        // Required updates cannot be dismissed, so the state stays Available.
        if (avail.required) return
        scope.launch {
            store.dismiss(avail.manifest.build)
            _state.value = UpdateState.UpToDate
        }
    }

    /** 当前 Android ID 是否落在该版本的灰度命中区间内。 */
    private fun rolloutHit(manifest: UpdateManifest): Boolean {
        // A null ID is turned into an empty string before the rollout rule sees it.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return UpdateRules.rolloutHit(manifest.rollout, androidId)
    }

    /** 当前安装版本号（Android versionCode）。 */
    private fun currentBuild(): Long {
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 (P). Older devices widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else @Suppress("DEPRECATION") pkg.versionCode.toLong()
    }

    /**
     * 6 × 3600 × 1000 = 21,600,000 ms.
     */
    private companion object {
        // 6 小时节流
        const val CHECK_INTERVAL_MS = 6L * 3600 * 1000
    }
}
