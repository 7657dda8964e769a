/*
 * Returns the file size in whole megabytes, or -1, through fileSizeInMB.
 */
package com.galralor.theplug.app

internal fun offlineFileSizeInMB(audioLink: String) = fileSizeInMB(audioLink)
