package sqlite

import android.database.Cursor

/** The columns of a query result. */
class SqlStatement(private val cursor: Cursor) {
    fun getColumnCount(): Int = cursor.columnCount
    /**
     * Gives the name as the query wrote it, backticks included.
     */
    fun getColumnName(index: Int): String = cursor.getColumnName(index)
}
