/*
 * Creates a connection object for the URL without connecting; a malformed URL throws.
 */
package com.galralor.theplug.app

import java.net.URL

internal fun openUrlConnection(url: String) = URL(url).openConnection()
