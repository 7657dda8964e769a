/*
 * Keeps two tables in one SQLite file: one holds a whole Song list stored as a single Gson JSON
 * string, and the other holds now-playing rows whose fields are all text columns. The list is
 * written by insertJsonArrayAsStringToTable, which empties its table first, and read back by
 * getLoadGSONSong. Now-playing rows are added by addToPlayingDB and read through getPlayed, which
 * returns only the first row the query yields. Each public method opens its own connection from
 * the helper and closes it before returning, and each delete method rebuilds only its own table.
 */
package com.galralor.theplug.database

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ThePlugLog

class NowPlayingDatabase(context: Context) : SQLiteOpenHelper(context, NP_DATABASE_NAME, null, NP_DATABASE_VERSION) {

	companion object {
		// Nowplaying audio database filename and version
		private val NP_DATABASE_NAME = "nowPlaying.db"
		/**
		 * Raising this number, for example from 1 to 2, makes the helper call onUpgrade(db, 1, 2)
		 * on the next open, which drops both tables.
		 */
		private val NP_DATABASE_VERSION = 1                // change if there is a schema change
		// SQLite NowPlaying data table
		private val TABLE_NOW_PLAYING = "nowPlaying"
		private val TABLE_NP_LIST = "nowPlayingList"
		// Labels for now playing data columns
		private val CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS $TABLE_NOW_PLAYING (id INTEGER PRIMARY KEY, buffering_level TEXT, counter TEXT, mediamax TEXT, name TEXT, " + "song_length TEXT, artist_name TEXT, album_name TEXT, song_id TEXT, adapter TEXT, " + "item_count TEXT, audioLink TEXT, image TEXT, position TEXT, album_id TEXT, artist_id TEXT)"
		private val NP_DB_TAG = "NowPlayingDatabase:"
		/**
		 * The single column name here must match JSON_DB_STRING_KEY, or the insert and the column
		 * lookup would not find it.
		 */
		private val GSON_CREATE_NOW_PLAYING_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_NP_LIST(nowPlayingJSON_DB TEXT)"
		private val JSON_DB_STRING_KEY = "nowPlayingJSON_DB"
	}

	/**
	 * The helper calls this only when the database file has no stored version yet, so both tables
	 * are created together.
	 */
	override fun onCreate(db: SQLiteDatabase) {

		try {
			// Create SQLite DB tables
			db.execSQL(GSON_CREATE_NOW_PLAYING_TABLE)
			db.execSQL(CREATE_TABLE_IF_NOT_EXISTS)
			ThePlugLog.d(NP_DB_TAG, "Database created: $db")
		}catch (e: SQLException) {
			e.printStackTrace()
		}

	}

	/**
	 * Existing data is not migrated, so the saved song list and any now-playing rows are lost on a
	 * version change.
	 */
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		ThePlugLog.w(NP_DB_TAG, "Upgrading database from version "
				+ oldVersion + " to "
				+ newVersion + ", which will destroy all old data")
		db.execSQL("DROP TABLE IF EXISTS $TABLE_NP_LIST")
		db.execSQL("DROP TABLE IF EXISTS $TABLE_NOW_PLAYING")
		// Reuses onCreate so the recreated schema matches a fresh install.
		onCreate(db)
	}

	/**
	 * The now-playing table is left as it is.
	 */
	fun deleteSongListDB() {
		// Drop nowPlayingList table and recreate it
		val db = this.writableDatabase
		db.execSQL("DROP TABLE IF EXISTS $TABLE_NP_LIST")
		ThePlugLog.d(NP_DB_TAG, "Dropped table: " + TABLE_NP_LIST)
		db.execSQL(GSON_CREATE_NOW_PLAYING_TABLE)
		ThePlugLog.d(NP_DB_TAG, "Recreated $TABLE_NP_LIST table")

		// Close SQLite writeablle db connexion
		db.close()
	}

	/**
	 * The table ends up with at most one row. A list of two songs becomes one JSON array of two
	 * objects. A null list is stored as the text null, which getLoadGSONSong parses back to null.
	 */
	fun insertJsonArrayAsStringToTable(modelList: ArrayList<Song>?) {
		// Insert into <<Object>> SQLite data table
		val db = this.writableDatabase

		// Clear existing rows
		db.delete(TABLE_NP_LIST, null, null)

		// Inserting Rows
		val jsonValues = ContentValues()

		// Create JSON String from ArrayList
		val jsonString = Gson().toJsonTree(modelList).toString()
		jsonValues.put(JSON_DB_STRING_KEY, jsonString)

		// Inserting Row
		db.insert(TABLE_NP_LIST, null, jsonValues)

		db.close() // Closing database connection
	}

	/**
	 * Returns null when the table has no rows. If several rows existed, the last one read would
	 * win, because each pass overwrites the result.
	 */
	fun getLoadGSONSong(): ArrayList<Song>? {
		var retrivedModels: ArrayList<Song>? = null
		// Read existing model ArrayList
		val db = this.readableDatabase
		val cursor = db.rawQuery("SELECT * FROM $TABLE_NP_LIST", null)
		// On an empty result this leaves the cursor after the last row, so the loop body is
		// skipped.
		cursor.moveToFirst()


		while (!cursor.isAfterLast) {
			// Retrieve saved ArrayList from db
			val listType = object : TypeToken<ArrayList<Song>>() {

			}.type

			// The anonymous TypeToken subclass keeps the ArrayList<Song> element type, so Gson
			// builds Song objects and not untyped maps.
			retrivedModels = Gson()
					.fromJson(cursor.getString(cursor.getColumnIndex(JSON_DB_STRING_KEY)), listType)
			cursor.moveToNext()

		}
		// close db connections
		cursor.close()
		db.close()

		return retrivedModels
	}

	/**
	 * The song list table is left as it is.
	 */
	fun deletePlayingDB() {
		// Drop nowPlaying table and recreate it
		val db = this.writableDatabase
		db.execSQL("DROP TABLE IF EXISTS $TABLE_NOW_PLAYING")
		ThePlugLog.d(NP_DB_TAG, "Dropped table: "+ TABLE_NOW_PLAYING)
		db.execSQL(CREATE_TABLE_IF_NOT_EXISTS)
		ThePlugLog.d(NP_DB_TAG, "Recreated $TABLE_NOW_PLAYING table")

		// Close SQLite writeablle db connexion
		db.close()
	}

	/**
	 * Every field is stored as a string, and null arguments become SQL NULLs. The id column is not
	 * set, so SQLite assigns it. Existing rows are kept, so any earlier row stays in the table
	 * until deletePlayingDB runs.
	 */
	fun addToPlayingDB(buffering_level: String?, counter: String?, mediamax: String?, name: String?, song_length: String?, artist_name: String?, album_name: String?, song_id: String?, adapter: String?, item_count: String?, audioLink: String?, image: String?, position: String?, album_id: String?, artist_id: String?) {
		// Create row and add it to sql
		val db = this.writableDatabase
		val values = ContentValues()

		// Create contents of the entire row
		values.put("buffering_level", buffering_level)
		values.put("counter", counter)
		values.put("mediamax", mediamax)
		values.put("name", name)
		values.put("song_length", song_length)
		values.put("artist_name", artist_name)
		values.put("album_name", album_name)
		values.put("song_id", song_id)
		values.put("adapter", adapter)
		values.put("item_count", item_count)
		values.put("audioLink", audioLink)
		values.put("image", image)
		values.put("position", position)
		values.put("album_id", album_id)
		values.put("artist_id", artist_id)

		// Insert row
		db.insert(TABLE_NOW_PLAYING, null, values)
		// The log line below only reads the local ContentValues, so it runs after the connection
		// is closed.
		db.close()
		ThePlugLog.d(NP_DB_TAG, "Now inserting into: $TABLE_NOW_PLAYING table with Values: $values")
	}

	// For retrieving the stored now playing row
	val getPlayed: HashMap<String, String>
		get() {
			// If the table is empty, the map is returned empty, with no keys.
			val values = HashMap<String, String>()
			val db = this.readableDatabase
			// Without an ORDER BY clause, which row comes back is up to SQLite when more than one
			// exists.
			val cursor = db.rawQuery("SELECT * FROM $TABLE_NOW_PLAYING LIMIT 1", null)
			cursor.moveToFirst()
			// This guard avoids reading columns from a cursor that has no current row.
			if (cursor.count > 0) {
				values["buffering_level"] = cursor.getString(cursor.getColumnIndex("buffering_level"))
				values["counter"] = cursor.getString(cursor.getColumnIndex("counter"))
				values["mediamax"] = cursor.getString(cursor.getColumnIndex("mediamax"))
				values["name"] = cursor.getString(cursor.getColumnIndex("name"))
				values["song_length"] = cursor.getString(cursor.getColumnIndex("song_length"))
				values["artist_name"] = cursor.getString(cursor.getColumnIndex("artist_name"))
				values["album_name"] = cursor.getString(cursor.getColumnIndex("album_name"))
				values["song_id"] = cursor.getString(cursor.getColumnIndex("song_id"))
				values["adapter"] = cursor.getString(cursor.getColumnIndex("adapter"))
				values["item_count"] = cursor.getString(cursor.getColumnIndex("item_count"))
				values["audioLink"] = cursor.getString(cursor.getColumnIndex("audioLink"))
				values["image"] = cursor.getString(cursor.getColumnIndex("image"))
				values["position"] = cursor.getString(cursor.getColumnIndex("position"))
				values["album_id"] = cursor.getString(cursor.getColumnIndex("album_id"))
				values["artist_id"] = cursor.getString(cursor.getColumnIndex("artist_id"))
			}
			cursor.close()
			db.close()
			ThePlugLog.d(NP_DB_TAG, "Fetching from: $TABLE_NOW_PLAYING table in $db \n Values: $values")
			return values
		}
}
