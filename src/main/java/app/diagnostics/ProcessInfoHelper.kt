package app.diagnostics

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import t0.F_2

object ProcessInfoHelper {

    /** Builds the process details for the given process name, pid and importance. */
    fun createProcessInfo(
        processName: String,
        pid: Int,
        importance: Int
    ): F_2.e.d.a_2.c_2 {
        // Goes through buildProcessInfo without isDefaultProcess, so the result is never marked as
        // the default process.
        val processDetails = buildProcessInfo(
            processName = processName,
            pid = pid,
            importance = importance
        )
        return processDetails
    }

    /** Builds the process details from the given values. */
    fun buildProcessInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false
    ): F_2.e.d.a_2.c_2 = F_2.e.d.a_2.c_2.a()
        .e(processName)
        .d(pid)
        .c(importance)
        .b(isDefaultProcess)
        .a()


    /**
     * API 33 and up asks Process directly, API 28 to 32 asks Application, and older releases get
     * an empty name.
     */
    private fun currentProcessName(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Process.myProcessName()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName() ?: ""
        } else {
            ""
        }

    /** Returns the details of all running processes that share the calling application's UID.
     *  A process counts as the default one when its name is the application's process name. */
    fun getSameUidProcesses(context: Context): List<F_2.e.d.a_2.c_2> {
        val uid = context.applicationInfo.uid
        val defaultProcName = context.applicationInfo.processName
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager or a null process list gives an empty result. Null entries and
        // processes under another UID are dropped.
        return (am?.runningAppProcesses ?: emptyList()).filterNotNull().filter { it.uid == uid }.map {
            F_2.e.d.a_2.c_2.a()
                .e(it.processName)
                .d(it.pid)
                .c(it.importance)
                .b(it.processName == defaultProcName)
                .a()
        }
    }

    /** Returns the details of the process that is currently executing, taken from
     *  [getSameUidProcesses] when it is listed there. */
    fun getCurrentProcessInfo(context: Context): F_2.e.d.a_2.c_2 {
        val pid = Process.myPid()
        // When no listed entry matches this pid, the details come from the name alone, with
        // importance 0 and not marked as the default process.
        return getSameUidProcesses(context)
            .firstOrNull { it.c() == pid }
            ?: buildProcessInfo(currentProcessName(), pid)
    }
}
