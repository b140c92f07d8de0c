/*
 * Creates and versions one SQLite database holding a single table of receivers, keyed by the SSID
 * and IP pair, with favorite, last and counter integer columns. The public column constants let
 * other code build its queries on this table.
 */
package com.telverel.pulldown.devicescan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    final static public String _TableName = "ReceiverDecvice";
    final static public String FIELD_IP = "ip";
    final static public String FIELD_SSID = "ssid";
    final static public String FIELD_FAVORITE = "favorite";
    final static public String FIELD_LAST = "last";
    final static public String FIELD_COUNTER = "counter";
    private final static String _DBName = "galaxysender.db";
    private final static int _DBVersion = 1;

    public DBHelper(Context context) {
        super(context, _DBName, null, _DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per SSID and IP pair; a second insert of the
        // same pair makes SQLiteDatabase.insert return -1 instead of adding a row.
        db.execSQL("create table if not exists " + _TableName + " ("
                + FIELD_IP + " TEXT, "
                + FIELD_SSID + " TEXT, "
                + FIELD_FAVORITE + " INTEGER, "
                + FIELD_LAST + " INTEGER, "
                + FIELD_COUNTER + " INTEGER, "
                + "primary key(" + FIELD_SSID + ", " + FIELD_IP + ")"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when _DBVersion is raised above the version stored on the device; all saved
        // rows are discarded and the table is made anew.
        db.execSQL("DROP TABLE " + _TableName);
        onCreate(db);
    }

}
