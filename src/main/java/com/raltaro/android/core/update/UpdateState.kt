package com.raltaro.android.core.update

import java.io.File

/** Where the in-app update stands; [UpdateRepository] publishes it and Settings shows it. */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val manifest: UpdateManifest, val required: Boolean) : UpdateState
    data class Downloading(
        val manifest: UpdateManifest,
        val bytesDownloaded: Long,
        val totalBytes: Long,
        val required: Boolean,
    ) : UpdateState
    data class ReadyToInstall(val manifest: UpdateManifest, val file: File, val required: Boolean) : UpdateState
    data class Installing(val manifest: UpdateManifest, val required: Boolean) : UpdateState
    data class Failed(val message: String, val manifest: UpdateManifest, val required: Boolean) : UpdateState
}
