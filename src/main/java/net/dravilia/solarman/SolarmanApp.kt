package net.dravilia.solarman

import android.app.Application
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.dravilia.solarman.core.logger.CompositeLogSink
import net.dravilia.solarman.core.logger.FileLogSink
import net.dravilia.solarman.core.logger.Log
import net.dravilia.solarman.core.logger.LogLevel
import net.dravilia.solarman.core.logger.escapeQuotedLogValue

class SolarmanApp : Application() {
    /**
     * Constructed once at process start; there is no dependency-injection framework — just a plain [AppContainer] holding whatever the rest of the app resolves dependencies from.
     */
    lateinit var container: AppContainer
        private set

    lateinit var fileLogSink: FileLogSink
        private set

    override fun onCreate() {
        super.onCreate()
        // Install the file log sink FIRST and at TRACE — before AppContainer is built, so
        // every log line from process start (construction, polls, crashes) is captured in the
        // rolling file. Always on.
        fileLogSink = installFileLogging()
        // TRACE keeps every line at every severity; raising it would also thin the file log, not
        // just logcat.
        Log.minLevel = LogLevel.TRACE
        // One session-header line: app version + device, for after-the-fact triage.
        Log.i(
            "App",
            "SESSION begin app=${BuildConfig.VERSION_NAME} code=${BuildConfig.VERSION_CODE} sdk=${Build.VERSION.SDK_INT} manufacturer=${quoted(Build.MANUFACTURER)} model=${quoted(Build.MODEL)}",
        )

        // Safety net: any uncaught crash is logged first, then handed on to
        // the previous default handler so the OS still records/shows the crash. Set early so
        // it also covers AppContainer construction.
        installCrashLogging()

        Log.i("App", "SolarmanApp.onCreate")
        // Built only after file logging and the crash handler, so failures during construction
        // still reach the file.
        container = AppContainer(applicationContext)

        // Drop foreground interest when the app leaves view, re-arm on return.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    Log.i("App", "lifecycle foreground")
                    // Both callbacks assume container is set; the observer is added after
                    // construction to guarantee that.
                    container.onAppForegroundChanged(true)
                }
                override fun onStop(owner: LifecycleOwner) {
                    Log.i("App", "lifecycle background — polling paused")
                    container.onAppForegroundChanged(false)
                }
            },
        )
    }

    /**
     * Chains one global [Thread.UncaughtExceptionHandler] that logs the uncaught throwable (tagged "Crash", lands in the file log via [installFileLogging]) and then delegates to whatever
     * handler was installed before us — normally the platform default, which records the crash with the OS and terminates the process. Best-effort: it can't run if the process is killed
     * mid-write.
     */
    private fun installCrashLogging() {
        // Captured before replacing, or the chain would lose the platform handler and the OS would
        // never see the crash.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { Log.e("Crash", "uncaught on thread ${thread.name}", throwable) }
            // Always let the original handler run (platform default crash dialog/termination).
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Wires file logging: a fresh rolling log file per process "session" under
     * `<filesDir>/logs` (internal storage, no permission, invisible in Downloads, and removed on
     * uninstall), and a [CompositeLogSink] routing to
     * both logcat and the file. Each run writes its own `log-<timestamp>.log` named by the session start time
     * (with a `-<n>` suffix if that name is already taken); past sessions are pruned to the last [MAX_LOG_FILES].
     */
    private fun installFileLogging(): FileLogSink {
        val dir = File(filesDir, "logs").apply { mkdirs() }
        // Pruning runs before the new file exists, so the directory holds at most MAX_LOG_FILES
        // plus the new one.
        pruneOldSessions(dir)
        // Dashes instead of colons keep the name valid on file systems that reject ':'. Example:
        // log-2024-05-01T09-30-00.123.log.
        val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss.SSS", Locale.US).format(Date())
        var file = File(dir, "log-$stamp.log")
        var n = 2
        // A ".1" sibling means a rolled-over file of that name exists, so the name counts as taken
        // too; first retry is "-2".
        while (file.exists() || File(dir, file.name + ".1").exists()) {
            file = File(dir, "log-$stamp-$n.log")
            n++
        }
        val fileSink = FileLogSink(file)
        Log.sink = CompositeLogSink(LogcatSink, fileSink)
        return fileSink
    }

    /** Renders a Kotlin string as a double-quoted, escaped token for the single-line session header (backslash, quote, and CR/LF escaped). A null field prints as an empty token rather than
     * throwing. */
    private fun quoted(value: String?): String = "\"${escapeQuotedLogValue(value ?: "")}\""

    /** Deletes `log-*` files beyond the newest [MAX_LOG_FILES], so the directory never grows without bound. */
    private fun pruneOldSessions(dir: File) {
        dir.listFiles { f -> f.name.startsWith("log-") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(MAX_LOG_FILES)
            ?.forEach { it.delete() }
    }

    private companion object {
        const val MAX_LOG_FILES = 10
    }
}
