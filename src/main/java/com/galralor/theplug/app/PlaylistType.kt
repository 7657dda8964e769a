/*
 * Holds the ArrayList<Playlist> type at runtime for Gson to read playlist lists.
 */
package com.galralor.theplug.app

import com.google.gson.reflect.TypeToken
import com.galralor.theplug.model.Playlist
import java.util.ArrayList

class PlaylistType internal constructor() : TypeToken<ArrayList<Playlist>>()
