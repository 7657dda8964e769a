/*
 * Lazily creates one shared Media3 disk cache in the app's cache folder and returns that same
 * instance afterwards, since the library allows only one SimpleCache per directory.
 */
package com.galralor.theplug.utility

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.galralor.theplug.app.AppController

object DownloadUtil {
    private var cache: SimpleCache? = null

    val getCache: SimpleCache
        get() {
            if (cache == null) {
                val cacheDir = AppController.getAbsoluteDir(
                    AppController.baseFolderLocation + AppController.stringCacheFolder
                )
                if (!cacheDir.exists()) cacheDir.mkdirs()

                val databaseProvider = StandaloneDatabaseProvider(AppController.appContext)

                // Least recently used entries are evicted beyond 500 MiB, i.e. 524,288,000 bytes.
                val evictor = LeastRecentlyUsedCacheEvictor((500 * 1024 * 1024).toLong())

                cache = SimpleCache(cacheDir, evictor, databaseProvider)
            }
            return cache!!
        }
}
