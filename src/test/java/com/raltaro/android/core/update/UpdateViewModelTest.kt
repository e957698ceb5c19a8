/*
 * Serves a manifest, its signature and an APK body from a MockWebServer that reads its responses
 * from mutable fields, so publish changes what the next check sees. viewModel builds a new client,
 * repository and downloader against that server, trusting the raw public half of the test key.
 * Every view model shares one DataStore-backed UpdateStore. The tests take checkNow through a
 * rejected signature, up to date and available, rollout and dismissal, then download, checksum and
 * size checks, and handing the file to the installer.
 */
package com.raltaro.android.core.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import com.raltaro.android.core.crypto.DeviceIdentity
import java.security.MessageDigest
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The update job through UpdateViewModel and the real repository, client, store and downloader, against a
 * local update server whose manifests are signed with the test's own key.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val key = DeviceIdentity.generate()
    /**
     * Empty until publish writes an encoded manifest; the dispatcher reads these fields anew on
     * each request.
     */
    private var manifest = ByteArray(0)
    private var signature = ""
    /**
     * 200,000 random bytes serve as the APK, so a download can be compared byte for byte.
     */
    private val apk = Random.nextBytes(200_000)
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Only the manifest path, its .sig and the APK path answer; any other path gets 404.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/android/internal.json" -> MockResponse().setBody(Buffer().write(manifest))
                "/android/internal.json.sig" -> MockResponse().setBody(signature)
                "/app.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
    }
    private val storeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = UpdateStore(PreferenceDataStoreFactory.create(scope = storeScope) { context.preferencesDataStoreFile("update-test") })

    @After
    fun stop() {
        storeScope.cancel()
        server.shutdown()
    }

    /**
     * Set by viewModel(), so each call replaces the repository the third test calls directly.
     */
    private lateinit var repository: UpdateRepository

    private fun viewModel(): UpdateViewModel {
        val http = OkHttpClient()
        val client = UpdateClient(http, server.url("/").toString(), Base64.getEncoder().encodeToString(key.publicKeyRaw()))
        repository = UpdateRepository(context, client, store, UpdateDownloader(context, http))
        return UpdateViewModel(repository)
    }

    private fun publish(m: UpdateManifest, signer: DeviceIdentity = key): UpdateManifest {
        // The signature covers exactly these encoded bytes, which are also the bytes the server
        // returns.
        manifest = updateJson.encodeToString(UpdateManifest.serializer(), m).toByteArray()
        signature = Base64.getEncoder().encodeToString(signer.sign(manifest))
        return m
    }

    /**
     * The defaults give the right checksum and size. Passing other bytes or another size builds a
     * mismatching artifact. The digest is written as two lower-case hex digits per byte.
     */
    private fun artifact(sha: ByteArray = apk, size: Int = apk.size) = UpdateArtifact(
        server.url("/app.apk").toString(),
        MessageDigest.getInstance("SHA-256").digest(sha).joinToString("") { "%02x".format(it) },
        size.toLong(),
    )

    private fun UpdateViewModel.await(done: (UpdateState) -> Boolean): UpdateState {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done(state.value)) {
            check(System.currentTimeMillis() < deadline) { "still ${state.value}" }
            Thread.sleep(20)
            // Runs the tasks posted to the main looper between polls, so work queued there can
            // take effect.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return state.value
    }

    /** Checks now and waits until both the manifest and its signature were fetched and the check ended. */
    private fun UpdateViewModel.check(): UpdateState {
        val requests = server.requestCount
        checkNow()
        // Both conditions are needed: the state before checkNow may already be something other
        // than Checking, so the two new requests for the manifest and the signature show that this
        // check has run.
        return await { server.requestCount >= requests + 2 && it !is UpdateState.Checking }
    }

    @Test
    fun checkRejectsAForeignSignatureThenReportsUpToDateAndAvailable() {
        val vm = viewModel()
        // Signed by a key the client does not trust, so the check ends Idle and not Available.
        publish(UpdateManifest(build = 11), signer = DeviceIdentity.generate())
        assertEquals(UpdateState.Idle, vm.check())
        publish(UpdateManifest(build = 10))
        // Build 10 is up to date and build 11, just below, is available, so the running build here
        // compares as 10.
        assertEquals(UpdateState.UpToDate, vm.check())
        val m = publish(UpdateManifest(version = "0.2.0", build = 11))
        assertEquals(UpdateState.Available(m, required = false), vm.check())
    }

    @Test
    fun rolloutAndDismissHoldBackOnlyOptionalUpdates() {
        val vm = viewModel()
        // rollout = 0 holds back the optional build 11, which is then reported as UpToDate.
        publish(UpdateManifest(build = 11, rollout = 0))
        assertEquals(UpdateState.UpToDate, vm.check())
        publish(UpdateManifest(build = 11))
        assertTrue(vm.check() is UpdateState.Available)
        // Dismissing the optional update goes back to UpToDate, and checking the same manifest
        // again stays UpToDate.
        vm.dismiss()
        vm.await { it == UpdateState.UpToDate }
        assertEquals(UpdateState.UpToDate, vm.check())
        // minSupportedBuild 11 is above the running build, so the update is required; it shows
        // despite rollout 0 and the earlier dismissal.
        val required = publish(UpdateManifest(build = 11, minSupportedBuild = 11, rollout = 0))
        assertEquals(UpdateState.Available(required, required = true), vm.check())
        vm.dismiss() // a required update cannot be dismissed
        assertEquals(UpdateState.Available(required, required = true), vm.state.value)
    }

    @Test
    fun downloadChecksTheApkAndInstallHandsItToTheSystemInstaller() {
        val vm = viewModel()
        publish(UpdateManifest(build = 11, artifact = artifact()))
        vm.check()
        vm.download()
        // Waits for either end state, so a failed download shows up as a failed cast instead of a
        // timeout.
        val ready = vm.await { it is UpdateState.ReadyToInstall || it is UpdateState.Failed } as UpdateState.ReadyToInstall
        assertArrayEquals(apk, ready.file.readBytes())

        var result: Result<Unit>? = null
        // The callback runs before install returns, since the result is read right after the call.
        vm.install(ready.file) { result = it }
        assertTrue(result!!.isSuccess)
        assertTrue(vm.state.value is UpdateState.Installing)
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The file is offered through the app's FileProvider under updates, with read permission
        // granted to the installer.
        assertEquals("content://com.raltaro.android.fileprovider/updates/${ready.file.name}", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The start's throttled check, answered from the cache, leaves the install in progress.
        repository.check()
        // Gives that check half a second to run before the state is read again.
        Thread.sleep(500)
        assertTrue(vm.state.value is UpdateState.Installing)

        // A wrong checksum or size fails the download and leaves no file behind.
        for ((bad, message) in listOf(artifact(sha = apk + byteArrayOf(1)) to "安装包校验失败", artifact(size = apk.size + 1) to "安装包大小不符")) {
            // A new view model and repository for each bad artifact, over the same shared store.
            val next = viewModel()
            publish(UpdateManifest(build = 12, artifact = bad))
            next.check()
            next.download()
            val failed = next.await { it is UpdateState.Failed } as UpdateState.Failed
            assertEquals(message, failed.message)
            // No file for build 12 may remain under cacheDir/updates after the failure.
            assertFalse(context.cacheDir.resolve("updates/raltaro-12.apk").exists())
        }
    }
}
