/*
 * Opens the local SQLite database my.db at version 1 and creates its message table the first time
 * the file is created.
 */
package com.obmetra.tool;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper {
    public MessageDbHelper(Context context) {
        super(context, "my.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS keeps the statement from failing if the table is already there; the
        // autoincrement _id gives rows increasing ids.
        String sql = "CREATE TABLE IF NOT EXISTS [message]([_id] " +
                "INTEGER PRIMARY KEY AUTOINCREMENT,[msg_content] VARCHAR(700)," +
                "[msg_type] VARCHAR(30),[MSG_IS_READ] Bit," +
                "[msg_received_time] DateTime,[target_mobile] VARCHAR(30)," +
                "[target_type] VARCHAR(20));";

        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
