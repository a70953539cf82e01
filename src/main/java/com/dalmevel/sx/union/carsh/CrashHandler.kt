package com.dalmevel.sx.union.carsh

import android.content.Context
import android.os.Build
import android.os.Process
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.lang.Thread.UncaughtExceptionHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 异常捕获，保存到本地
 */
class CrashHandler private constructor() : UncaughtExceptionHandler {

    /**
     * Uncaught exception handler, called whenever an Exception is thrown by your
     * code and not caught within a try-catch block. Saves a crash log, then
     * passes the exception on to the previous handler or kills the process.
     */
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        // ex is never null here, so handleException returns true and the process is always killed
        // after the log is written.
        if (!handleException(ex) && previousHandler != null) {
            previousHandler?.uncaughtException(thread, ex)
        } else {
            Process.killProcess(Process.myPid())
            System.exit(1)
        }
    }

    private fun handleException(e: Throwable?): Boolean {
        if (e == null) {
            return false
        }
        saveCrashLog(e)
        return true
    }

    /**
     * Registers this instance as the default CrashHandler for all Exceptions.
     */
    fun install(context: Context) {
        logDir = String.format("%s/Crash/log/", context.externalCacheDir?.absolutePath)
        // Kept before this instance replaces the default, so uncaughtException can still reach it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        /*
         * Register this class as the new default uncaught Exception handling
         * object.
         */
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    private fun saveCrashLog(e: Throwable) {
        val dir = File(logDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val now = System.currentTimeMillis()
        // The locale is fixed so the timestamp in the file name does not change with the device
        // language.
        val time = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss",
            Locale.CHINA
        ).format(Date(now))

        // FileWriter truncates, so two crashes formatted to the same second share one file and the
        // later log overwrites the earlier one.
        val traceFile = File(logDir + "crash" + time + ".trace")
        try {
            val pw = PrintWriter(BufferedWriter(FileWriter(traceFile)))
            // Time.
            pw.println(time)

            // Application specific info.
            pw.print("App Version: ")
            pw.print("1.0.63")
            pw.print('_')
            pw.println(63)

            // Device info.
            pw.print("OS Version: ")
            pw.print(Build.VERSION.RELEASE)
            pw.print("_")
            pw.println(Build.VERSION.SDK_INT)
            pw.print("Vendor: ")
            pw.println(Build.MANUFACTURER)
            pw.print("Model: ")
            pw.println(Build.MODEL)
            pw.print("CPU ABI: ")
            pw.println(Build.CPU_ABI)
            pw.println()
            e.printStackTrace(pw)
            pw.close()
        } catch (error: Exception) {
            // Writing the log failed.
            error.printStackTrace()
        }
    }

    companion object {
        private var previousHandler: UncaughtExceptionHandler? = null

        /**
         * SYNCHRONIZED makes concurrent calls to get() share one instance.
         */
        private val instanceLazy: Lazy<CrashHandler> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CrashHandler() }

        fun get(): CrashHandler {
            return instanceLazy.value
        }

        /**
         * Empty until install() sets it; it ends with a slash so file names can be appended
         * directly.
         */
        private var logDir: String = ""
    }
}
