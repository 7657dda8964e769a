package com.galralor.theplug.database

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galralor.theplug.model.Offline
import com.galralor.theplug.utility.ThePlugLog

/**
 * Stores the offline list as a single JSON text row in offlinePlayingList.
 */
class OfflinePlayingDatabase(context: Context) : SQLiteOpenHelper(context, OFFLINE_DATABASE_NAME, null, OFFLINE_DATABASE_VERSION) {

	companion object {

		// Offline audio database filename and version
		private val OFFLINE_DATABASE_NAME = "offlinePlaying.db"
		/**
		 * Raising this runs onUpgrade, which drops the table and loses the stored list.
		 */
		private val OFFLINE_DATABASE_VERSION = 1                // change if there is a schema change
		// SQLite offline data table
		private val TABLE_OFFLINE_LIST = "offlinePlayingList"
		private val OFFLINE_DB_TAG = "OfflinePlayingDatabase:"
		private val OFFLINE_JSON_DB_STRING_KEY = "offlinePlayingJSON_DB"
		private val GSON_CREATE_OFFLINE_PLAYING_TABLE = "CREATE TABLE IF NOT EXISTS $TABLE_OFFLINE_LIST(offlinePlayingJSON_DB TEXT)"
	}

	override fun onCreate(db: SQLiteDatabase) {

		// A failed CREATE is only printed; the helper still opens without the table.
		try {
			// Create SQLite DB table
			db.execSQL(GSON_CREATE_OFFLINE_PLAYING_TABLE)
			ThePlugLog.d(OFFLINE_DB_TAG, "Database created: $db")
		}catch (e: SQLException){
			e.printStackTrace()
		}

	}

	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		ThePlugLog.w(OFFLINE_DB_TAG, "Upgrading database from version "
				+ oldVersion + " to "
				+ newVersion + ", which will destroy all old data")
		db.execSQL("DROP TABLE IF EXISTS $TABLE_OFFLINE_LIST")
		onCreate(db)
	}

	fun deleteOfflineAudioListDB() {
		// Drop offlinePlayingList table and recreate it
		val db = this.writableDatabase
		db.execSQL("DROP TABLE IF EXISTS $TABLE_OFFLINE_LIST")
		ThePlugLog.d(OFFLINE_DB_TAG, "Dropped table: "+ TABLE_OFFLINE_LIST)
		db.execSQL(GSON_CREATE_OFFLINE_PLAYING_TABLE)
		ThePlugLog.d(OFFLINE_DB_TAG, "Recreated $TABLE_OFFLINE_LIST table")

		// Close SQLite writeablle db connexion
		db.close()
	}

	/**
	 * Deletes all rows before inserting, so the table holds one row. A null list is saved as the
	 * text "null" and reads back as null.
	 */
	fun insertOfflineJsonArrayAsStringToTable(modelList: ArrayList<Offline>?) {
		// Insert into <<Object>> SQLite data table
		val db = this.writableDatabase

		// Clear existing rows
		db.delete(TABLE_OFFLINE_LIST, null, null)

		// Inserting Rows
		val jsonValues = ContentValues()

		// Create JSON String from ArrayList
		val jsonString = Gson().toJsonTree(modelList).toString()
		jsonValues.put(OFFLINE_JSON_DB_STRING_KEY, jsonString)

		// Inserting Row
		db.insert(TABLE_OFFLINE_LIST, null, jsonValues)

		db.close() // Closing database connection
	}

	/**
	 * Returns null for an empty table; with several rows the last row's list wins.
	 */
	fun getLoadOfflineGSONAudio(): ArrayList<Offline>? {
		var retrivedModels: ArrayList<Offline>? = null
		// Read existing model ArrayList
		val db = this.readableDatabase
		val cursor = db.rawQuery("SELECT * FROM $TABLE_OFFLINE_LIST", null)
		cursor.moveToFirst()
		while (!cursor.isAfterLast) {
			// Retrieve saved ArrayList from db
			val listType = object : TypeToken<ArrayList<Offline>>() {

			}.type

			retrivedModels = Gson()
					.fromJson(cursor.getString(cursor.getColumnIndex(OFFLINE_JSON_DB_STRING_KEY)), listType)
			cursor.moveToNext()

		}
		// close db connections
		cursor.close()
		db.close()

		return retrivedModels
	}
}
