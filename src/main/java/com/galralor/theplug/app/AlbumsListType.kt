/*
 * Holds the ArrayList<Album> type at runtime for Gson to read album lists.
 */
package com.galralor.theplug.app

import com.google.gson.reflect.TypeToken
import com.galralor.theplug.model.Album
import java.util.ArrayList

class AlbumsListType internal constructor() : TypeToken<ArrayList<Album>>()
