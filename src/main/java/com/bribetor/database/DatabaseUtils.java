/*
 * Reports whether a table has a named column by opening a zero-row query and looking the name up
 * among the cursor's columns; a failing query, such as one on a missing table, gives false.
 */
package com.bribetor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DatabaseUtils {
    // Checks to see if a column exists in a table.
    public static boolean columnExistsInTable(SQLiteDatabase pDB, String pTable, String pColumnName) {
        boolean result = false;

        Cursor c = null;

        try {
            // LIMIT 0 returns no rows, but the cursor still carries every column name, so only the
            // table's layout is read.
            c = pDB.rawQuery("SELECT * FROM " + pTable + " LIMIT 0", null);

            int colIndex = c.getColumnIndex(pColumnName);

            result = (colIndex != -1);
        } catch (SQLiteException e) {
            result = false;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

}
