/*
 * Streams an update file from the given URL into Constant.updateApkFile, reporting Downloading(0),
 * then progress, then Complete, or Error carrying the exception message. It does blocking IO on
 * the calling thread and reports only through the callback, never by returning a value or
 * throwing.
 */
package com.galralor.theplug.app

import com.galralor.theplug.utility.ThePlugLog
import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.net.URL

internal fun downloadAppUpdate(
    onProgressUpdate: (AppController.Companion.DownloadState) -> Unit,
    updateURL: String,
) {
    try {
        onProgressUpdate(AppController.Companion.DownloadState.Downloading(0))

        val url = URL(updateURL)
        val urlConnection = url.openConnection()
        urlConnection.connect()

        // contentLength is -1 when the server sends no length; then no progress beyond the initial
        // 0 is reported.
        val fileLength = urlConnection.contentLength
        val input = BufferedInputStream(url.openStream(), 8192)
        input.use { _ ->

        ThePlugLog.i("AppDownloader", "Targeting file write path absolute: ${Constant.updateApkFile.absolutePath}")
        val output = FileOutputStream(Constant.updateApkFile)
        output.use { _ ->

        val data = ByteArray(1024)
        var total: Long = 0
        var count: Int

        while (input.read(data).also { count = it } != -1) {
            total += count
            if (fileLength > 0) {
                // total is a Long, so total * 100 stays exact for large files; for example 524288
                // bytes of 2097152 gives 25.
                val progress = ((total * 100) / fileLength).toInt()
                onProgressUpdate(AppController.Companion.DownloadState.Downloading(progress))
            }
            output.write(data, 0, count)
        }

        output.flush()
        output.close()
        input.close()
        }
        }

        // The download is counted only after the file has been fully written.
        AppController.countDownload("Hackney", AppController.appVersion, "0", 0, "ThePlug")

        onProgressUpdate(AppController.Companion.DownloadState.Complete)

    } catch (e: Exception) {
        ThePlugLog.e("AppDownloader", "Download failure exception tracking: ${e.message}")
        onProgressUpdate(AppController.Companion.DownloadState.Error(e.message ?: "Unknown file write error context"))
    }
}
