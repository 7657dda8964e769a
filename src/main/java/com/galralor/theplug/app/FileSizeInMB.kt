package com.galralor.theplug.app

import com.galralor.theplug.utility.ThePlugLog
import java.net.HttpURLConnection
import java.net.URL

internal fun fileSizeInMB(link: String): Long {
    var conn: HttpURLConnection? = null
    return try {
        val url = URL(link)
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "HEAD"
        conn.connect()

        val fileSize = conn.contentLengthLong // May return -1 if size is not available

        ThePlugLog.i(AppController.appTAG, "fileSizeInMB Size: ${fileSize / (1024 * 1024)} MB")
        // An unknown size stays -1 rather than rounding to 0 MB
        return if (fileSize < 0) -1 else fileSize / (1024 * 1024)

    } catch (e: Exception) {
        ThePlugLog.e(AppController.appTAG, "fileSizeInMB Error: ${e.message}")
        return -1
    } finally {
        conn?.disconnect()
    }
}
