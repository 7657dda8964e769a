/*
 * Stores the app's settings as a single SQLite row with one TEXT column per setting, opened
 * through SQLiteOpenHelper. The table is created by onCreate on first open, or directly by
 * settingsSQLiteTableBuild. insertDefaultValues writes the row with id 2, which both update
 * methods target, so updates change nothing until that insert has run. getGetSettings reads the
 * first row into a map keyed by column name. Each method opens and closes the database itself, so
 * no connection is held between calls.
 */
package com.galralor.theplug.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.galralor.theplug.app.AppController
import com.galralor.theplug.utility.ThePlugLog

class SettingsDatabase(context: Context) : SQLiteOpenHelper(context, SETTINGS_DATABASE_NAME, null, SETTINGS_DB_VERSION) {

    companion object {
        const val SETTINGS_DATABASE_NAME = "settings.db"
        /**
         * The helper compares the stored version with this value, and a higher value runs
         * onUpgrade; insertDefaultValues also records it in defaultPrefs under the database name.
         */
        const val SETTINGS_DB_VERSION     = 2

        private val TABLE_SETTINGS = "settings"

        /**
         * Every setting column has TEXT affinity, so the integers written by insertDefaultValues
         * and updateDBBoolean are stored as text, and getString returns values such as "1".
         */
        private val CREATE_TABLE_IF_NOT_EXISTS =
                "CREATE TABLE IF NOT EXISTS settings (id INTEGER PRIMARY KEY, key_cache_albums TEXT, key_remote_view_notification TEXT, " +
                        "key_use_bottom_sheet_controller TEXT, key_display_album_as_list TEXT, key_enable_track_caching TEXT, " +
                        "key_disable_adlib TEXT, key_adlib TEXT)"

        private val SETTINGS_DB_TAG = "SettingsDatabase:"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Create Settings database table
        try {
            db.execSQL(CREATE_TABLE_IF_NOT_EXISTS)
            ThePlugLog.d(SETTINGS_DB_TAG, "Database created: $db")
        } catch (e: SQLException) {
            // The exception is only printed and not rethrown, so opening continues without the
            // table.
            e.printStackTrace()
        }
    }

    /**
     * Any version increase drops the table and all stored settings; the row must be inserted again
     * with insertDefaultValues before the updates match anything.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ThePlugLog.w(SETTINGS_DB_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data")
            // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SETTINGS")
            // Create tables again
        onCreate(db)
    }

    /**
     * LIMIT 1 reads only the first row. An empty table gives an empty map, and after the defaults
     * are inserted key_enable_track_caching maps to "1".
     */
    fun getGetSettings(): HashMap<String, String> {
        val cityList = HashMap<String, String>()
        val tableString    = "SELECT * FROM settings LIMIT 1"
        val sqLiteDatabase: SQLiteDatabase = this.readableDatabase
        val cursor: Cursor = sqLiteDatabase.rawQuery(tableString, null)

        // The result of moveToFirst is not checked; the count test below is what guards the reads.
        cursor.moveToFirst()

        if (cursor.count > 0) {
            cityList["id"]                         = cursor.getString(cursor.getColumnIndex("id"))
            cityList["key_cache_albums"]           = cursor.getString(cursor.getColumnIndex("key_cache_albums"))
            cityList["key_remote_view_notification"]       = cursor.getString(cursor.getColumnIndex("key_remote_view_notification"))
            cityList["key_use_bottom_sheet_controller"]    = cursor.getString(cursor.getColumnIndex("key_use_bottom_sheet_controller"))
            cityList["key_display_album_as_list"]          = cursor.getString(cursor.getColumnIndex("key_display_album_as_list"))
            cityList["key_enable_track_caching"]           = cursor.getString(cursor.getColumnIndex("key_enable_track_caching"))
            cityList["key_disable_adlib"]                  = cursor.getString(cursor.getColumnIndex("key_disable_adlib"))
            cityList["key_adlib"]                          = cursor.getString(cursor.getColumnIndex("key_adlib"))
        }

        cursor.close()

        sqLiteDatabase.close()

        ThePlugLog.d(SETTINGS_DB_TAG, "Fetching from: settings table in $sqLiteDatabase \n Values: $cityList")

        return cityList
    }

    fun settingsSQLiteTableBuild() {
        // Opens the same file by name through the context rather than through the helper, so
        // onCreate and onUpgrade do not run; IF NOT EXISTS makes repeat calls leave an existing
        // table as it is.
        val sqLiteDatabase: SQLiteDatabase = AppController.appContext.openOrCreateDatabase(SETTINGS_DATABASE_NAME, Context.MODE_PRIVATE, null)

        sqLiteDatabase.execSQL(CREATE_TABLE_IF_NOT_EXISTS)

        sqLiteDatabase.close()

        ThePlugLog.d(SETTINGS_DB_TAG, "Creating: settings table")
    }

    fun insertDefaultValues(){
        val sqLiteDatabase: SQLiteDatabase = this.writableDatabase

        val contentValues = ContentValues()
        // Id 2 matches the WHERE clause in both update methods. A second insert with the same
        // primary key fails, and insert returns -1 rather than throwing, so the existing row is
        // kept.
        contentValues.put("id",                 2)
        contentValues.put("key_cache_albums",             0)
        contentValues.put("key_remote_view_notification", 0)
        contentValues.put("key_use_bottom_sheet_controller",   1)
        contentValues.put("key_display_album_as_list",   0)
        contentValues.put("key_enable_track_caching",        1)
        contentValues.put("key_disable_adlib",              0)
        // This value is put as a string while the others are integers; under TEXT affinity all of
        // them are read back as text.
        contentValues.put("key_adlib", "0")

        sqLiteDatabase.insert(TABLE_SETTINGS, null, contentValues)
        sqLiteDatabase.close()

        AppController.defaultPrefs.putInt(SETTINGS_DATABASE_NAME, SETTINGS_DB_VERSION)

        ThePlugLog.d(SETTINGS_DB_TAG, "Now inserting into: settings table with Values: $contentValues")
    }

    fun updateDBBoolean(dbField: String, boolValue: Boolean) {
        val sqLiteDatabase: SQLiteDatabase = this.writableDatabase
        // Booleans are stored as 1 or 0. For example, ("key_cache_albums", true) runs "UPDATE
        // settings set key_cache_albums = 1 where id = 2".
        val intBoolean = if(boolValue) 1 else 0
        // dbField becomes the column name and must be one of the table's columns, or execSQL
        // throws SQLException. If no row has id 2, nothing changes.
        val sql = "UPDATE settings set $dbField = $intBoolean where id = 2"
        sqLiteDatabase.execSQL(sql)
        sqLiteDatabase.close()

        ThePlugLog.d(SETTINGS_DB_TAG,"UPDATE: settings: SET: $dbField = $intBoolean WHERE: id = 2")
    }

    fun updateDBString(dbField: String, strValue: String) {
        val sqLiteDatabase: SQLiteDatabase = this.writableDatabase
        // The value goes in as a parameter: unquoted, a text value would be read as SQL
        val sql = "UPDATE settings set $dbField = ? where id = 2"
        sqLiteDatabase.execSQL(sql, arrayOf(strValue))
        sqLiteDatabase.close()

        ThePlugLog.d(SETTINGS_DB_TAG,"UPDATE: settings: SET: $dbField = $strValue WHERE: id = 2")
    }

    fun deleteSettingsDatabase() {
		// This removes the whole file. The next helper access runs onCreate again, which leaves an
		// empty table until insertDefaultValues runs.
		AppController.appContext.deleteDatabase(SETTINGS_DATABASE_NAME)
        ThePlugLog.d(SETTINGS_DB_TAG, "Deleted settings database")
    }
}
