/*
 * Lets the JavaScript layer open, query and modify named SQLite databases through a bundled SQLite
 * build loaded as a native library. Open handles live in a concurrent map keyed by name:
 * openDatabase adds one, closeDatabase removes and closes it, and transaction, executeSql and
 * selectSql look it up and fail if it is missing or closed. Each database is a ".db" file under
 * the app's external files "database" directory. Results reach JS through success callbacks;
 * failures go through fail callbacks as code -1404 with a message.
 */
package uni.sfx.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class SqliteModule extends UniModule {

    static {
        // The org.sqlite.database classes are backed by this native library, so it is loaded once,
        // when the class is initialised, before any database can be opened.
        System.loadLibrary("sqliteX");
    }

    /**
     * Name-to-handle map shared by all calls; concurrent because the methods run off the UI
     * thread.
     */
    private final Map<String, SQLiteDatabase> databases = new ConcurrentHashMap<>();

    @UniJSMethod(uiThread = false)
    public boolean isOpenDatabase(String name) {
        // True only for a name whose handle exists and is still open; unknown names give false.
        SQLiteDatabase database = databases.get(name);
        return database != null && database.isOpen();
    }

    @UniJSMethod(uiThread = false)
    public void openDatabase(String name, UniJSCallback success, UniJSCallback fail) {
        // The private overload reports its own errors through fail, so success is invoked only
        // when a handle exists.
        if (openDatabase(name, fail)) {
            success(success);
        }
    }

    @UniJSMethod(uiThread = false)
    public void closeDatabase(String name, UniJSCallback success, UniJSCallback fail) {
        // Removing first means later calls with this name see it as not open; closing an unknown
        // name still reports success.
        SQLiteDatabase sqLiteDatabase = databases.remove(name);
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
        success(success);
    }

    @UniJSMethod(uiThread = false)
    public void transaction(String name, String type, UniJSCallback success, UniJSCallback fail) {
        if (!isOpenDatabase(name)) {
            fail(fail, "database 没有打开");
            return;
        }
        SQLiteDatabase sqLiteDatabase = databases.get(name);
        if (sqLiteDatabase == null) {
            fail(fail, "database 已关闭");
            return;
        }
        // commit marks the transaction successful before ending it, while rollback ends it without
        // that mark, which discards the work; type strings are matched case-sensitively.
        switch (type) {
            case "begin":
                sqLiteDatabase.beginTransaction();
                success(success);
                break;
            case "commit":
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                success(success);
                break;
            case "rollback":
                sqLiteDatabase.endTransaction();
                success(success);
                break;
            default:
                fail(fail, "指令不正确,仅支持begin,commit,rollback");
                break;
        }
    }

    @UniJSMethod(uiThread = false)
    public void executeSql(String name, JSONArray sqls, UniJSCallback success, UniJSCallback fail) {
        if (!isOpenDatabase(name)) {
            fail(fail, "database 没有打开");
            return;
        }
        SQLiteDatabase sqLiteDatabase = databases.get(name);
        if (sqLiteDatabase == null) {
            fail(fail, "database 已关闭");
            return;
        }
        // An empty array is rejected before any statement runs.
        if (sqls.isEmpty()) {
            fail(fail, "没有需要执行的sql");
            return;
        }
        try {
            // Statements run in order and blank or whitespace-only entries are skipped; the first
            // failing statement stops the loop and reports its exception, while earlier statements
            // stay applied unless the caller wrapped them in a transaction.
            for (int i = 0; i < sqls.size(); i++) {
                String sql = sqls.getString(i);
                if (!TextUtils.isEmpty(sql.trim())) sqLiteDatabase.execSQL(sql);
            }
            success(success);
        } catch (Exception e) {
            fail(fail, e.toString());
        }
    }

    @UniJSMethod(uiThread = false)
    public void selectSql(String name, String sql, UniJSCallback success, UniJSCallback fail) {
        if (!isOpenDatabase(name)) {
            fail(fail, "database 没有打开");
            return;
        }
        SQLiteDatabase sqLiteDatabase = databases.get(name);
        if (sqLiteDatabase == null) {
            fail(fail, "database 已关闭");
            return;
        }
        if (sql == null || sql.isEmpty()) {
            fail(fail, "没有需要执行的sql");
            return;
        }
        try {
            // try-with-resources closes the cursor even when reading a row throws.
            try (Cursor cursor = sqLiteDatabase.rawQuery(sql, null)) {
                List<Map<String, Object>> result = new ArrayList<>();
                // moveToFirst is false for an empty result, so a query matching no rows reports an
                // empty list.
                if (cursor.moveToFirst()) {
                    String[] columnNames = cursor.getColumnNames();
                    int columnCount = columnNames.length;
                    do {
                        Map<String, Object> map = new HashMap<>();
                        for (int i = 0; i < columnCount; i++) {
                            // Each row becomes a map from column name to value; a repeated column
                            // name keeps only the last column's value.
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_NULL:
                                    map.put(columnNames[i], null);
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                case Cursor.FIELD_TYPE_INTEGER:
                                    // Integers and floats are both read as double and routed
                                    // through a BigDecimal of its decimal string, so an integer 42
                                    // reaches JS as 42.0.
                                    BigDecimal decimal = new BigDecimal(String.valueOf(cursor.getDouble(i)));
                                    map.put(columnNames[i], decimal.doubleValue());
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    map.put(columnNames[i], cursor.getString(i));
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    // Blobs are sent as the text of their byte list; for example,
                                    // bytes 1 and 2 become "[1, 2]".
                                    map.put(columnNames[i], Arrays.toString(cursor.getBlob(i)));
                                    break;
                                default:
                                    break;
                            }
                        }
                        result.add(map);
                    } while (cursor.moveToNext());
                }
                success(success, result);
            }

        } catch (Exception e) {
            fail(fail, e.toString());
        }
    }

    /**
     * synchronized so two concurrent opens of the same name cannot both pass the isOpenDatabase
     * check and create two handles; openOrCreateDatabase creates the file when absent.
     */
    private synchronized boolean openDatabase(String name, UniJSCallback fail) {
        if (isOpenDatabase(name)) return true;
        try {
            SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getDatabase(name), null);
            databases.put(name, sqLiteDatabase);
            return true;
        } catch (Exception e) {
            fail(fail, e.toString());
            return false;
        }
    }

    private File getDatabase(String name) {
        Context context = mUniSDKInstance.getContext();
        // For example, name "main" maps to main.db in the app-specific external "database"
        // directory.
        return new File(context.getExternalFilesDir("database"), name + ".db");
    }

    /**
     * Plain operations report success as a map holding only code 0; a null callback is ignored.
     */
    private void success(UniJSCallback success) {
        if (success == null) return;
        Map<String, Object> response = new HashMap<>();
        response.put("code", 0);
        success.invoke(response);
    }


    /**
     * Query results go to the callback as the raw row list, without the code wrapper.
     */
    private void success(UniJSCallback success, Object data) {
        if (success == null) return;
        success.invoke(data);
    }

    /**
     * Every failure uses code -1404 with the given message text; a null callback is ignored.
     */
    private void fail(UniJSCallback fail, String message) {
        if (fail == null) return;
        Map<String, Object> response = new HashMap<>();
        response.put("code", -1404);
        response.put("message", message);
        fail.invoke(response);
    }
}
