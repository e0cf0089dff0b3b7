/*
 * Stand-in for ActiveAndroid, written for this project: runs the queries built by
 * com.activeandroid.query against the model tables, with the values bound as parameters.
 */
package com.activeandroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class ModelQueries {

    private ModelQueries() {
    }

    public static <T extends Model> List<T> select(Class<T> type, String where, String[] args,
                                                   String orderBy, String limit) {
        ActiveAndroid.TableInfo info = ActiveAndroid.getTableInfo(type);
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().query(ActiveAndroid.quote(info.name), null,
                where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                // This stub builds a new instance for every row. ActiveAndroid returns the
                // instance already in its cache for that id.
                T row = type.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    public static void delete(Class<? extends Model> type, String where, String[] args) {
        ActiveAndroid.TableInfo info = ActiveAndroid.getTableInfo(type);
        ActiveAndroid.getDatabase().delete(ActiveAndroid.quote(info.name), where, args);
    }

    public static Cursor count(Class<? extends Model> type, String where, String[] args) {
        ActiveAndroid.TableInfo info = ActiveAndroid.getTableInfo(type);
        return ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) FROM " + ActiveAndroid.quote(info.name)
                + (where != null ? " WHERE " + where : ""), args);
    }
}
