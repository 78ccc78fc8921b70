package net.dravilia.solarman

import android.util.Log
import net.dravilia.solarman.core.logger.LogLevel
import net.dravilia.solarman.core.logger.LogSink

/**
 * [LogSink] that forwards the app logger to Android logcat, using tags
 * prefixed `Zolar.`. Logcat filters on the level, so we map onto `Log.*` by severity.
 */
internal object LogcatSink : LogSink {
    override fun write(level: LogLevel, tag: String, msg: String, error: Throwable?) {
        // Every line lands in logcat under this prefix; filtering logcat on "Zolar." shows only
        // app output whatever tag the caller used.
        val t = "Zolar.$tag"
        when (level) {
            // TRACE has no logcat level of its own, so it maps to verbose, the lowest.
            LogLevel.TRACE -> Log.v(t, msg, error)
            LogLevel.DEBUG -> Log.d(t, msg, error)
            LogLevel.INFO -> Log.i(t, msg, error)
            LogLevel.WARN -> Log.w(t, msg, error)
            LogLevel.ERROR -> Log.e(t, msg, error)
        }
    }
}
