/*
 * Holds the List<Song> type at runtime, which Prefs passes to Gson when reading the original
 * playlist.
 */
package com.galralor.theplug.app

import com.google.gson.reflect.TypeToken
import com.galralor.theplug.model.Song

class OriginalPlaylistType internal constructor() : TypeToken<List<Song>>()
