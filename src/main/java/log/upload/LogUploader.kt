/*
 * Uploads buffered log files to the vault's client/log endpoint in line batches, but only once the
 * upload interval has passed since the last successful upload. uploadPendingLogs runs on a private
 * single-thread dispatcher and checks the in-progress flag and the due time. It then copies new
 * log files into the read directory and walks them one at a time with LogBatch readers. Each batch
 * of lines is posted by sendLogs, whose running failure count both shrinks the batch size and can
 * end the pass. Success and copy times are kept in SharedPreferences, so the schedule and the copy
 * cut-off carry over between instances.
 */
package log.upload

import android.content.SharedPreferences
import android.util.Log
import app.logging.FlushableLogger
import app.vault.client.VaultApi
import com.velmeria.vault.android.ims.core.model.Vault
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import app.logging.cipher.CipherLogProvider
import log.read.LogBatch
import log.read.LogFileSource
import org.json.JSONArray
import org.json.JSONObject
import vault.request.ApiRequest
import galnotro.LogConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class LogUploader(
    logPath: String,
    readPath: String,
    private val cipherLogProvider: CipherLogProvider,
    private val cachedTime: SharedPreferences,
    private val fileRotator: FlushableLogger,
    private val baseBatchSize: Int = LogConfig.defaultBatchSize(),
    private val uploadIntervalMinutes: Int = 60,
    threadName: String = "LogUploaderDispatcher"
) {
    /**
     * Stays set for the whole pass, because uploadReadDir suspends during network calls and
     * another call can run on the same thread meanwhile; that call must return early.
     */
    @Volatile
    private var uploadInProgress: Boolean = false
    /**
     * Carried across passes and reset only by a successful send.
     */
    private var consecutiveFailures = 0
    private var batchSize = baseBatchSize
    /**
     * The getter always reads SharedPreferences, so the backing field only mirrors the last
     * written value.
     */
    private var lastSuccessUploadTimeMs = 0L
        get() = cachedTime.getLong("lastSuccessLogUploadTimeMs", 0L)
        set(value) {
            field = value
            cachedTime.edit()?.let { editor ->
                editor.putLong("lastSuccessLogUploadTimeMs", value)
                editor.apply()
            }
        }
    private var lastCopyLogDirTimeMs = 0L
        get() = cachedTime.getLong("lastCopyLogDirTimeMs", 0L)
        set(value) {
            field = value
            cachedTime.edit()?.let { editor ->
                editor.putLong("lastCopyLogDirTimeMs", value)
                editor.apply()
            }
        }
    private val logDir = File(logPath)
    private val readDir = File(readPath)
    private val dispatcher = newSingleThreadContext(threadName)

    suspend fun uploadPendingLogs(vaultApi: VaultApi, vault: Vault?) = withContext(dispatcher) {
        if (uploadInProgress) {
            return@withContext
        }
        if (!isDueForUploadNow()) {
            return@withContext
        }

        uploadInProgress = true
        try {
            uploadReadDir(vaultApi, vault)
        } finally {
            uploadInProgress = false
        }
    }

    private suspend fun uploadReadDir(vaultApi: VaultApi, vault: Vault?) {
        copyLogsToReadDir()
        val files = LogFileSource.listLogFiles(readDir)

        // Upload each file batch by batch; stop after four consecutive failures.
        var nextBatch: LogBatch? = takeBatch(files)
        // Files are taken from the front of the list one at a time by takeBatch.
        while (nextBatch != null) {
            val logUploadResult = nextBatch.read(batchSize, true)
            if (logUploadResult.isEndOfFile()) {
                if (logUploadResult.lines().isNotEmpty()) {
                    val failCount = sendLogs(logUploadResult.lines(), vaultApi, vault)
                    if (failCount == 0) {
                        nextBatch.finish()
                        nextBatch = takeBatch(files)
                    } else if (failCount >= 4) {
                        break
                    }
                    // A failed send below the limit keeps the same batch, so the next read uses
                    // the batchSize already halved by sendLogs.
                    continue
                } else {
                    nextBatch.finish()
                    nextBatch = takeBatch(files)
                    continue
                }
            } else if (logUploadResult.lines().isNotEmpty()) {
                val failCount = sendLogs(logUploadResult.lines(), vaultApi, vault)
                if (failCount == 0) {
                    // Committing the offset moves the batch past the sent lines; the file is
                    // finished only once end of file is reached.
                    nextBatch.commit(logUploadResult.nextOffset())
                    continue
                } else if (failCount >= 4) {
                    break
                }
                continue
            } else {
                // With no lines and no end of file, the file is dropped the same way as an
                // exhausted one.
                nextBatch.finish()
                nextBatch = takeBatch(files)
                continue
            }
        }
    }

    private fun takeBatch(list: MutableList<File>): LogBatch? =
        if (list.isNotEmpty()) LogBatch(list.removeAt(0), cipherLogProvider) else null

    fun copyLogsToReadDir(): List<File> {
        val readFiles = mutableListOf<File>()
        // The cut-off is read once from preferences before it is overwritten below.
        val lastCopyLogDirTimeMs = lastCopyLogDirTimeMs
        // Taken before flushing, so files written during the copy are newer than the stored
        // cut-off and are copied again on the next pass rather than missed.
        val copyStartTimeMs = System.currentTimeMillis()
        fileRotator.flush()
        val files = LogFileSource.listLogFiles(logDir).filter {
            it.lastModified() > lastCopyLogDirTimeMs && it.length() > 0
        }
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS")
        val currentTimestamp = sdf.format(Date())

        // The cut-off only moves when something was copied.
        if (files.isNotEmpty()) {
            this.lastCopyLogDirTimeMs = copyStartTimeMs
        }

        // Copies share one timestamp and differ by index; three files give names ending in .0, .1
        // and .2.
        files.forEachIndexed { index, logFile ->
            val writeFile = File("${readDir}/${currentTimestamp}.${index}")
            logFile.copyTo(writeFile, overwrite = true)
            readFiles.add(writeFile)
        }
        return readFiles
    }

    // Returns the number of consecutive failed uploads (0 on success).
    private suspend fun sendLogs(
        readFileContents: List<String>,
        vaultApi: VaultApi,
        vault: Vault?
    ): Int {
        val logArray = JSONArray()
        readFileContents.forEach {
            try {
                // Lines that are not valid JSON objects are skipped, so the array may hold fewer
                // entries than the lines read.
                logArray.put(JSONObject(it))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val vaultApiResponse = vaultApi.postQuery(
            "client/log",
            ApiRequest.ActivityPayloadBody(logArray),
            vault,
            true,
            "application/json"
        )
        val isSuccess = vaultApiResponse.error == null
        Log.i("galnotro", logArray.length().toString() + " logs uploaded: " + isSuccess + " ")
        if (isSuccess) {
            batchSize = baseBatchSize
            consecutiveFailures = 0
            lastSuccessUploadTimeMs = System.currentTimeMillis()
        } else {
            consecutiveFailures++
            batchSize = maxOf(batchSize / 2, 1)
        }
        return consecutiveFailures
    }

    private fun isDueForUploadNow(): Boolean {
        val currentTimeInMillis = System.currentTimeMillis()
        // The default of 60 minutes gives 3,600,000 ms, and a stored time of 0 makes the first
        // call due at once.
        return currentTimeInMillis - lastSuccessUploadTimeMs >= uploadIntervalMinutes * 60 * 1000
    }

    /**
     * Returns true unless the endpoint appears in the configured exclusion list; a null endpoint
     * is checked the same way.
     */
    fun isEndpointAllowed(endpoint: String?) = !LogConfig.excludedEndpoints().contains(endpoint)
}
