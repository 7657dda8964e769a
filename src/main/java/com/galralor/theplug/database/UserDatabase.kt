/*
 * Keeps the signed-in user's details in a SQLite table named user, opened through
 * SQLiteOpenHelper. addUser inserts a row, getGetUserDetails reads the first row into a map keyed
 * by string resources, deleteUser removes all rows, and isUserDatabaseEmpty counts them. A version
 * upgrade drops the table. If the user was logged in, it also clears the login flag and shows a
 * toast, so the details can be stored again at the next login.
 */
package com.galralor.theplug.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.utility.ThePlugLog

class UserDatabase(context: Context) : SQLiteOpenHelper(context, USER_DATABASE_NAME, null, USER_DATABASE_VERSION){

    companion object {
        private val USER_DATABASE_NAME     = "user.db"
        private val USER_DATABASE_VERSION  = 1
        private val USER_TABLE             = "user"

        private val USERS_DB_TAG = "UserDatabase:"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Create Users database table
        try {
            // The schema comes from getGetUserTableString, whose column order the positional reads
            // in getGetUserDetails depend on.
            db.execSQL(getGetUserTableString())
            ThePlugLog.d(USERS_DB_TAG, "User database created: $db")
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ThePlugLog.w(USERS_DB_TAG, "Upgrading database from version "+ oldVersion + " to " + newVersion + ", which will destroy all old data")
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS $USER_TABLE")
        // Create tables again
        onCreate(db)

        // The upgrade has just removed the stored user row, so the login flag is cleared to stay
        // consistent with the empty table.
        if(AppController.getPrefs().isLoggedIn) {
            AppController.getPrefs().setLogin(false)
            AppController.showToastLong(AppController.appContext, AppController.appContext.getString(R.string.database_upgraded_login))
        }
    }

    /**
     * Null arguments are stored as NULL. Because email is UNIQUE, a second row with the same email
     * is rejected, and the logged ID is then -1.
     */
    fun addUser(username: String?, email: String?, unique_id: String?, adfree: String?) {
        val sqLiteDatabase = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put("username", username)
        contentValues.put("email", email)
        contentValues.put("unique_id", unique_id)
        contentValues.put("adfree", adfree)
        val id = sqLiteDatabase.insert(USER_TABLE, null, contentValues)
        sqLiteDatabase.close()
        ThePlugLog.d(USERS_DB_TAG, "Now inserting into: user: ID: $id Values: $contentValues")
    }

    fun getGetUserDetails(): HashMap<String, String> {
        val cityList = HashMap<String, String>()
        // There is no LIMIT; only the first row the cursor returns is read.
        val tableString    = "SELECT  * FROM $USER_TABLE"
        val sqLiteDatabase = this.readableDatabase
        val cursor: Cursor = sqLiteDatabase.rawQuery(tableString, null)

        cursor.moveToFirst()

        if (cursor.count > 0) {
            // Indexes 1 to 4 follow the column order in getGetUserTableString, where 0 is id. The
            // keys are resource strings, so callers must look values up with the same resources.
            cityList[AppController.appContext.getString(R.string.username)]  = cursor.getString(1)
            cityList[AppController.appContext.getString(R.string.email)]     = cursor.getString(2)
            cityList[AppController.appContext.getString(R.string.unique_id)] = cursor.getString(3)
            cityList[AppController.appContext.getString(R.string.adfree)]    = cursor.getString(4)
        }

        cursor.close()

        sqLiteDatabase.close()

        ThePlugLog.d(USERS_DB_TAG, "Fetching from: user: Values: $cityList")

        return cityList
    }

    fun deleteUser() {
        val sqLiteDatabase = this.readableDatabase
        // A null WHERE clause deletes every row, while the table itself stays in place.
        sqLiteDatabase.delete(USER_TABLE, null,null)

        sqLiteDatabase.close()
        ThePlugLog.d(USERS_DB_TAG, "Dropped table: user")
    }

    fun isUserDatabaseEmpty(): Boolean {
        var empty = true
        val count: Long
        val sqLiteDatabase = this.readableDatabase
        // COUNT(*) always returns one row; any count above zero makes the result false.
        val associateQuery = "SELECT COUNT(*) FROM $USER_TABLE"
        val cursor = sqLiteDatabase.rawQuery(associateQuery, null)

        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0).toLong()
            if (count != 0L) {
                empty = false
            }
        }

        cursor?.close()

        ThePlugLog.d(USERS_DB_TAG, "Is user empty? $empty")

        return empty
    }

    /**
     * Column order here fixes the cursor indexes used in getGetUserDetails.
     */
    private fun getGetUserTableString(): String {
        return "CREATE TABLE IF NOT EXISTS " +
                "$USER_TABLE(" +
                "id INTEGER PRIMARY KEY," +
                "username TEXT," +
                "email TEXT UNIQUE," +
                "unique_id TEXT," +
                "adfree TEXT)"
    }
}
