/*
 * Static shortcuts that return the readable or writable SQLite database of the helper returned by
 * ChannelDatabaseHelper.getInstance().
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public abstract class DbAccess {
    public static SQLiteDatabase getReadableDb() {
        return ChannelDatabaseHelper.getInstance().getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDb() {
        return ChannelDatabaseHelper.getInstance().getWritableDatabase();
    }
}
