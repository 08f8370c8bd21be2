/*
 * Keeps a SQLite database with three tables (channel, profile and appList) behind one static
 * helper. initInstance sets that helper and getInstance returns it, so getInstance returns null
 * until initInstance has been called. Create, open and upgrade all run createTables, which makes
 * any absent tables, adds columns that older schemas lack and fills in null values. Each of its
 * steps must therefore be safe to repeat. Before each ALTER, hasColumn checks whether the column
 * is already there.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChannelDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Each initInstance call replaces the helper held here, and any earlier one is dropped.
     */
    public static ChannelDatabaseHelper instance;
    public Context context;

    public String channelTableSql = "create table if not exists channel(id INTEGER PRIMARY KEY autoincrement,channel_uid int,weight int,style int,name text,info text,type text,vip int,is_test int DEFAULT 0)";
    public String profileTableSql = "create table if not exists profile(id INTEGER PRIMARY KEY autoincrement,channel_uid int,profile_uid int,name text,enabled int,type text,content text)";
    public String appListTableSql = "create table if not exists appList(id INTEGER PRIMARY KEY autoincrement,name text,package_name text)";

    public ChannelDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    public static ChannelDatabaseHelper getInstance() {
        return instance;
    }

    public static void initInstance(Context context, String name, int version) {
        instance = new ChannelDatabaseHelper(context, name, null, version);
    }

    /**
     * Runs alterSql only when hasColumn finds no column of that name, because SQLite rejects ADD
     * COLUMN for a column that already exists.
     */
    public final void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String alterSql) {
        if (!hasColumn(db, tableName, columnName)) {
            db.execSQL(alterSql);
        }
    }

    // Creates missing tables and columns, then fills in default values for empty columns.
    public final void createTables(SQLiteDatabase db) {
        db.execSQL(channelTableSql);
        db.execSQL(profileTableSql);
        db.execSQL(appListTableSql);

        addColumnIfMissing(db, "channel", "type", "ALTER TABLE channel ADD COLUMN type text");
        addColumnIfMissing(db, "channel", "vip", "ALTER TABLE channel ADD COLUMN vip int DEFAULT 0");
        addColumnIfMissing(db, "channel", "is_test", "ALTER TABLE channel ADD COLUMN is_test int DEFAULT 0");
        addColumnIfMissing(db, "profile", "type", "ALTER TABLE profile ADD COLUMN type text");
        addColumnIfMissing(db, "profile", "enabled", "ALTER TABLE profile ADD COLUMN enabled int DEFAULT 1");

        // Blank counts as empty after trimming: a type of two spaces trims to '' and becomes
        // general4.
        db.execSQL("UPDATE channel SET type = ? WHERE type IS NULL OR TRIM(type) = ''", new Object[]{"general4"});
        db.execSQL("UPDATE profile SET type = ? WHERE type IS NULL OR TRIM(type) = ''", new Object[]{"general4"});
        // The column defaults only cover rows where enabled, vip and is_test were never set, so
        // explicit NULLs are reset here.
        db.execSQL("UPDATE profile SET enabled = 1 WHERE enabled IS NULL");
        db.execSQL("UPDATE channel SET vip = 0 WHERE vip IS NULL");
        db.execSQL("UPDATE channel SET is_test = 0 WHERE is_test IS NULL");
    }

    public final boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        // The cursor is closed by try-with-resources, also when the loop returns early.
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null)) {
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex("name");
                // Matching ignores case, so asking for VIP finds the column vip.
                if (index >= 0 && columnName.equalsIgnoreCase(cursor.getString(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTables(sqLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLiteOpenHelper calls onOpen after any onCreate or onUpgrade, so the schema repairs run
        // on every open even when the version is unchanged.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        createTables(sqLiteDatabase);
    }
}
