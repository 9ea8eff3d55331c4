/*
 * Tries to resume the system download stored in SoftUpdate.currentDownloadId, and restarts it
 * whenever the resume cannot be confirmed. It writes control = 0 to the download provider's row on
 * the IO dispatcher, first by item URI and then by an _id selection. If neither call updates a
 * row, or an exception is thrown, it restarts at once. Otherwise it waits 1.5 seconds and asks
 * DownloadManager, restarting unless the status is running.
 */
package com.torbedor.eva.mine.ui.softupdate

import android.app.DownloadManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.torbedor.utils.LOG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun resumeSystemDownload(context: Context) {
    var commandSent = false
    try {
        // control = 0 asks the download provider to run the download again
        val values = ContentValues()
        values.put("control", 0)

        val specificUri = ContentUris.withAppendedId(Uri.parse("content://downloads/my_downloads"), SoftUpdate.currentDownloadId)

        var rowsUpdated = withContext(Dispatchers.IO) {
            context.contentResolver.update(specificUri, values, null, null)
        }

        if (rowsUpdated > 0) {
            commandSent = true
        } else {
            LOG.D("SoftUpdate", "Resume with specific URI failed, trying fallback method.")
            // Second try reaches the same row through an _id selection on the collection URI.
            rowsUpdated = withContext(Dispatchers.IO) {
                context.contentResolver.update(Uri.parse("content://downloads/my_downloads"), values, "_id=?", arrayOf(SoftUpdate.currentDownloadId.toString()))
            }
            if (rowsUpdated > 0) {
                commandSent = true
            }
        }
    } catch (e: Exception) {
        LOG.E("SoftUpdate", "Failed to send resume command", e)
        commandSent = false
    }

    if (!commandSent) {
        SoftUpdate.restartDownload()
        return
    }

    // Gives the provider time to change the status before it is checked.
    delay(1500)

    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val query = DownloadManager.Query().setFilterById(SoftUpdate.currentDownloadId)
    var isVerifiedToBeRunning = false

    // A null cursor, no matching row or any status other than running leaves the flag false, which
    // forces a restart.
    downloadManager.query(query)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val currentStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            if (currentStatus == DownloadManager.STATUS_RUNNING) {
                LOG.D("SoftUpdate", "Verification successful: Download is now running.")
                isVerifiedToBeRunning = true
            }
        }
    }

    if (!isVerifiedToBeRunning) {
        LOG.W("SoftUpdate", "Verification failed: Download did not resume. Restarting.")
        SoftUpdate.restartDownload()
    }
}
