package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsatro.app.data.AppInfo;

import java.util.ArrayList;

/**
 * The apps chosen on the acceleration page, kept in the appList table in the order they were
 * added.
 */
public abstract class AppListStore extends DbAccess {

    /** The stored apps, oldest first; a limit of 0 or less returns them all. */
    public static ArrayList<AppInfo> getApps(int limit) {
        ArrayList<AppInfo> apps = new ArrayList<>();
        String sql = "select name, package_name from appList order by id ASC";
        String[] args = null;
        if (limit > 0) {
            sql += " limit ?";
            args = new String[]{String.valueOf(limit)};
        }
        SQLiteDatabase db = getReadableDb();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                apps.add(new AppInfo(cursor.getString(0), cursor.getString(1)));
            }
        }
        return apps;
    }

    public static void addSelected(String name, String packageName) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("package_name", packageName);
        getWritableDb().insert("appList", null, values);
    }

    /** Removes every row of the package, so a repeated entry goes too. */
    public static void removeSelected(String packageName) {
        getWritableDb().delete("appList", "package_name = ?", new String[]{packageName});
    }
}
