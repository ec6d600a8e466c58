/*
 * Runs LogUploader on real encrypted log files. Each test writes six records through FileLogger
 * with a KeyedLogCipher keyed by KeyStoreManager's global key, then uploads them to LogEndpoint, a
 * VaultApi that implements only postQuery. LogEndpoint records every batch it is sent, but counts
 * lines as received only when its answer returns no error. Each test passes its own name, so the
 * log directory, the read directory and the preferences are separate and no upload progress
 * crosses between tests.
 */
package log.upload

import android.content.Context
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.crypto.KeyStoreManager
import app.logging.FileLogger
import app.logging.model.LogEntry
import app.response.VaultError
import app.vault.client.VaultApi
import app.vault.client.VaultNetworkingResult
import com.velmeria.vault.android.ims.core.model.Vault
import galnotro.cipher.KeyedLogCipher
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import vault.request.ApiRequest
import java.io.File
import java.io.IOException

/** The upload's rules: LogUploader reading the app's encrypted log files through LogBatch. */
@RunWith(AndroidJUnit4::class)
class LogUploaderTest {

    /** Answers client/log posts from [answer] and keeps every batch it was sent. */
    private class LogEndpoint(val answer: (Int) -> VaultError?) : VaultApi {
        /**
         * Every batch posted, failed ones included, each as its message lines.
         */
        val batches = mutableListOf<List<String>>()
        /**
         * Lines from successful posts only, so any duplicate delivery shows up here.
         */
        val received = mutableListOf<String>()

        override suspend fun postQuery(endpoint: String?, postData: ApiRequest?, vault: Vault?, errorsToUser: Boolean, contentType: String?): VaultNetworkingResult {
            // Each payload element's "message" is one log line as written.
            val lines = (postData as ApiRequest.ActivityPayloadBody).payload.let { a -> List(a.length()) { a.getJSONObject(it).getString("message") } }
            batches.add(lines)
            // batches.size is read after the add, so answer gets the 1-based call number; 1 means
            // the first post.
            val error = answer(batches.size)
            if (error == null) received.addAll(lines)
            return VaultNetworkingResult(null, error)
        }
        /**
         * The other calls throw NotImplementedError, so the upload must use only postQuery.
         */
        override suspend fun authenticate(username: String, password: String, environmentUrl: String) = TODO()
        override fun logout() = TODO()
        override suspend fun fetchVaultInfo(vault: Vault?) = TODO()
        override suspend fun downloadFile(url: String?, vault: Vault?, saveFileName: String?, saveDirectoryPath: File?, params: Map<String?, String?>?, context: Context) = TODO()
        override suspend fun queryAllPages(endpoint: String?, postData: JSONArray?, vault: Vault?, aggregateKey: String) = TODO()
        override suspend fun getQuery(endpoint: String?, postData: JSONArray?, vault: Vault?) = TODO()
        override suspend fun putQuery(endpoint: String?, postData: JSONArray?, vault: Vault?) = TODO()
    }

    private val lines = List(6) { "line $it" }

    /** Six records written by the app's file sink, and an uploader over them with a batch of 4. */
    private fun uploader(name: String): LogUploader {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val cipher = KeyedLogCipher(KeyStoreManager.getGlobalKey(app))
        val logDir = app.getDir("log-$name", Context.MODE_PRIVATE).absolutePath
        val sink = FileLogger(Log.VERBOSE, logDir, cipher)
        lines.forEach { sink.log(LogEntry(Log.INFO, it)) }
        val prefs = app.getSharedPreferences("upload-$name", Context.MODE_PRIVATE)
        // With six records and a base batch of 4, a clean run sends 4 and then 2.
        return LogUploader(logDir, app.getDir("read-$name", Context.MODE_PRIVATE).absolutePath, cipher, prefs, sink, baseBatchSize = 4, threadName = name)
    }

    @Test
    fun failedBatchIsRetriedAtHalfSizeAndSentRecordsAreNotSentAgain() = runBlocking {
        val endpoint = LogEndpoint { call -> if (call == 1) VaultError.createWithMessage() else null }
        uploader("halving").uploadPendingLogs(endpoint, null)
        assertEquals(listOf(4, 2, 4), endpoint.batches.map { it.size })
        // All six lines arrive once and in order, so only acknowledged records are treated as
        // sent.
        assertEquals(lines, endpoint.received)
    }

    @Test
    fun logsSurviveARunThatThrowsAndRunsThatKeepFailing() = runBlocking {
        var mode = "throw"
        // answer throws, fails or succeeds according to mode, which the test changes between runs.
        val endpoint = LogEndpoint { if (mode == "throw") throw IOException("connection reset") else if (mode == "fail") VaultError.createWithMessage() else null }
        val uploader = uploader("failing")
        // An exception from postQuery propagates out of uploadPendingLogs.
        assertThrows(IOException::class.java) { runBlocking { uploader.uploadPendingLogs(endpoint, null) } }
        mode = "fail"
        uploader.uploadPendingLogs(endpoint, null)
        // Four failures in a row end the run, each one halving the batch.
        assertEquals(listOf(4, 4, 2, 1, 1), endpoint.batches.map { it.size })
        mode = "ok"
        uploader.uploadPendingLogs(endpoint, null)
        // All six lines still arrive once, so neither the exception nor the failed posts lost or
        // skipped records.
        assertEquals(lines, endpoint.received)
    }
}
