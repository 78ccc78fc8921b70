/*
 * Copies the session log into the cache, exposes the copy through a FileProvider URI and wraps a
 * plain-text send intent carrying it in a chooser.
 */
package net.dravilia.solarman

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Shares a snapshot of the session log (backup, then current) through the system share sheet. */
object LogExporter {
    fun shareIntent(context: Context): Intent {
        val app = context.applicationContext as SolarmanApp
        val snapshot = app.fileLogSink.snapshotForExport(File(context.cacheDir, "export/session-log.txt"))
        // The authority is the package name plus ".fileprovider"; getUriForFile throws when no
        // provider with that authority covers the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", snapshot)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, context.getString(R.string.export_logs))
    }
}
