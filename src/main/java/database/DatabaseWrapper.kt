/*
 * Pairs a wrapper object with one SQLite database, which may be null.
 */
package database

import android.database.sqlite.SQLiteDatabase

class DatabaseWrapper(val database: SQLiteDatabase?)
