/*
 * Creates and opens the local "mimevan" SQLite database at schema version 1. It holds two tables:
 * one stores authorization text values, and the other queues notification ids under an
 * autoincrement id. The table and column names are public constants for building queries
 * elsewhere.
 */
package kr.mimevan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {

    public static final String AUTHORIZATION_TABLE = "authorization";
    public static final String PENDING_PUSH_TABLE = "pending_push";
    public static final String PENDING_PUSH_TABLE_COLUMN_ID = "id";
    public static final String PENDING_PUSH_TABLE_COLUMN_NOTIFICATION_ID = "notification_id";
    public static final String AUTHORIZATION_TABLE_COLUMN_AUTHORIZATION = "authorization";
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "mimevan";

    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + AUTHORIZATION_TABLE + " ("
                + AUTHORIZATION_TABLE_COLUMN_AUTHORIZATION + " TEXT"
                + ")"
        );
        db.execSQL(
                "CREATE TABLE " + PENDING_PUSH_TABLE + " ("
                + PENDING_PUSH_TABLE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PENDING_PUSH_TABLE_COLUMN_NOTIFICATION_ID + " INTEGER)"
        );
    }

    /**
     * Empty, so raising DATABASE_VERSION runs no migration and leaves the existing tables
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
