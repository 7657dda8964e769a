/*
 * Holds the ArrayList<Artist> type at runtime for Gson to read artist lists.
 */
package com.galralor.theplug.app

import com.google.gson.reflect.TypeToken
import com.galralor.theplug.model.Artist
import java.util.ArrayList

class ArtistsListType internal constructor() : TypeToken<ArrayList<Artist>>()
