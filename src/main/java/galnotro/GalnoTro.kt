/*
 * Routes app logging through one shared set of sinks and can read back or upload the stored log
 * files. initialize must run first: it fixes the log directory, cipher and header provider, adds
 * the logcat and file sinks, and builds the uploader. Until then, every guarded call logs an error
 * to logcat and does nothing. Log calls check the message size and then hand one record to each
 * sink in the current snapshot array.
 */
package galnotro

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.logging.AbstractLogger
import app.logging.FileLogger
import app.logging.LogcatLogger
import app.logging.MinLevelLogcatLogger
import app.vault.client.VaultApi
import com.velmeria.vault.android.ims.core.model.Vault
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import log.upload.LogUploader
import galnotro.builder.LogRecordBuilder
import app.logging.cipher.CipherLogProvider
import galnotro.cipher.KeyedLogCipher
import galnotro.event.LogEvent
import app.logging.model.LogEntry
import galnotro.reader.LogFileReader

internal object GalnoTro {

    private const val LOGTAG = "galnotro"

    /**
     * Changed only inside synchronized(sinks), which addSink uses.
     */
    private val sinks = mutableListOf<AbstractLogger>()

    // Snapshot of the sinks, read by the logging calls without locking
    @Volatile
    private var sinkArray: Array<AbstractLogger> = emptyArray()

    /**
     * Copy-on-write: a fresh array is published after each add, so a logging call keeps iterating
     * the array it read even if a sink is added meanwhile.
     */
    private fun addSink(sink: AbstractLogger) {
        synchronized(sinks) {
            sinks.add(sink)
            sinkArray = sinks.toTypedArray()
        }
    }

    /**
     * Initial capacity of the StringWriter; it still grows for longer stack traces.
     */
    private const val INITIAL_BUFFER_SIZE = 256

    private lateinit var logPath: String
    private lateinit var sessionLogProvider: HeaderProvider
    private lateinit var cipherLogProvider: CipherLogProvider


    /**
     * Does nothing until initialize has run; the record goes through the same size check as plain
     * messages.
     */
    fun logAction(action: String, actionDetail: String, map: Map<String, Any?>? = null) {
        if (!isInitialized())
            return
        val record = createActionEvent(action, actionDetail, map)
        dispatchRecord(record)
    }

    // Session headers first, then the caller's entries on top of them
    private fun createActionEvent(action: String, actionDetail: String, map: Map<String, Any?>?): LogEvent {
        val fields = sessionLogProvider.dynamicHeaders().toMutableMap()
        if (map != null)
            fields.putAll(map)
        return LogEvent(action, actionDetail, fields)
    }

    private fun stackTraceOf(e: Throwable): String {
        val sw = StringWriter(INITIAL_BUFFER_SIZE)
        val pw = PrintWriter(sw, false)

        e.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    /**
     * A second call returns early, so the first call's directory, cipher, header provider and
     * sinks stay in effect.
     */
    private fun initializeInternal(ctx: Context, logcatOnly: Boolean, logHeaderProvider: HeaderProvider, cipher: CipherLogProvider) {
        if (initialized)
            return

        val dir = ctx.getDir("galnotro", Context.MODE_PRIVATE)
        logPath = dir.absolutePath
        cipherLogProvider = cipher
        sessionLogProvider = logHeaderProvider

        // With logcatOnly, logcat gets every level; otherwise only ERROR and above reach logcat.
        // Either way, the file sink below is still added and records every level from VERBOSE up.
        if (logcatOnly)
            addSink(LogcatLogger())
        else
            addSink(MinLevelLogcatLogger(Log.ERROR))

        val fileLogger = FileLogger(Log.VERBOSE, getLogPath(), cipherLogProvider)
        addSink(fileLogger)

        cachedLastUploadLogTime = ctx.getSharedPreferences("cachedLastUploadLogTime", Context.MODE_PRIVATE)
        // Inside with, this is the absolute path of the uploader directory, passed as the
        // uploader's second argument.
        with(ctx.getDir("uploader", Context.MODE_PRIVATE).absolutePath) {
            logUploader = LogUploader(getLogPath(), this, cipher, cachedLastUploadLogTime ,fileLogger)
        }

        // Set last, after every lateinit field is assigned; because it is volatile, a thread that
        // reads true also sees those assignments.
        initialized = true
    }

    private fun processLog(level: Int, message: String) {

        // Oversized messages are dropped, not truncated: if maxMessageSize returned 1000, a
        // 1200-character message produces only this logcat error and reaches no sink.
        if(message.length > LogConfig.maxMessageSize()) {
            Log.e(LOGTAG, "message length ${message.length}; max message size is ${LogConfig.maxMessageSize()}")
            return
        }


        LogRecordBuilder(level = level, message = message).build().let { rec ->
            sinkArray.forEach {
                it.log(rec)
            }
        }
    }

    /**
     * Same size rule as processLog, using the record's own length() for prebuilt records such as
     * action events.
     */
    private fun dispatchRecord(rec: LogEntry) {

        if(rec.length() > LogConfig.maxMessageSize()) {
            Log.e(LOGTAG, "message length ${rec.length()}; max message size is ${LogConfig.maxMessageSize()}")
            return
        }

        sinkArray.forEach {
            it.log(rec)
        }
    }

    private fun logIfEnabled(level: Int, msg: String) {
        if (!isInitialized())
            return
        processLog(level, msg)
    }

    /**
     * Logs the error on every call made before initialize, not just the first.
     */
    private fun isInitialized(): Boolean {
        if (!initialized)
            Log.e(LOGTAG, "GalnoTro not init-ed yet!!")
        return initialized
    }

    fun logDebug(message: String) {
        logIfEnabled(Log.DEBUG, message)
    }

    /**
     * The full printed stack trace is logged at DEBUG, so it is also subject to the size limit.
     */
    fun logThrowable(t: Throwable) {
        logIfEnabled(Log.DEBUG, stackTraceOf(t))
    }

    fun logError(message: String) {
        logIfEnabled(Log.ERROR, message)
    }


    fun getLogPath(): String {
        return logPath
    }

    fun logInfo(message: String) {
        logIfEnabled(Log.INFO, message)
    }

    fun initialize(ctx: Context, logcatOnly: Boolean, sessionLogProvider: HeaderProvider, encKey: String) {
        initializeInternal(ctx, logcatOnly, sessionLogProvider, KeyedLogCipher(encKey))
    }

    /**
     * Returns null if initialize has not run or if reading fails; the exception is printed, not
     * rethrown.
     */
    fun readLogBytes(): ByteArray? {

        if (!isInitialized())
            return null

        return try {
            LogFileReader(File(getLogPath()), cipherLogProvider).read()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @Volatile
    private var initialized = false

    private lateinit var logUploader :LogUploader

    private lateinit var cachedLastUploadLogTime: SharedPreferences

    fun uploadLogs(endpoint: String?, vaultAPI: VaultApi, vault: Vault?) {
        if (!isInitialized())
            return

        // A disallowed endpoint returns quietly, with no log entry.
        if (!logUploader.isEndpointAllowed(endpoint))
            return

        // Runs in GlobalScope, so this method returns before the upload finishes, and its result
        // is not reported to the caller.
        GlobalScope.launch {
            logUploader.uploadPendingLogs(vaultAPI, vault)
        }
    }
}
