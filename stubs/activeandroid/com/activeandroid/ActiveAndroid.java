/*
 * Stand-in for ActiveAndroid, written for this project. initialize opens (or creates) the app's
 * SQLite database; each model's table is created from its @Table and @Column annotations the
 * first time the model is used.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActiveAndroid {

    /**
     * The name is fixed in this stub. ActiveAndroid reads it from the manifest's AA_DB_NAME
     * meta-data and falls back to Application.db only when that entry is absent.
     */
    private static final String DB_NAME = "Application.db";
    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        getDatabase();
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            if (sContext == null)
                throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
            sDatabase = sContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }
        return sDatabase;
    }

    /** The table of a model class, created in the database on first use. */
    static synchronized TableInfo getTableInfo(Class<?> type) {
        TableInfo info = TABLES.get(type);
        if (info == null) {
            info = new TableInfo(type);
            // This stub creates a table the first time its model is used, and CREATE TABLE IF NOT
            // EXISTS never changes an existing table. ActiveAndroid creates every model's table
            // when the database is created and changes them through its migration scripts.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(quote(info.name)).append(" (").append(quote(info.idName))
                    .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (int i = 0; i < info.fields.size(); i++) {
                sql.append(", ").append(quote(info.columns.get(i))).append(' ')
                        .append(sqlType(info.fields.get(i).getType()));
            }
            getDatabase().execSQL(sql.append(')').toString());
            TABLES.put(type, info);
        }
        return info;
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class
                || t == byte.class || t == Byte.class)
            return "INTEGER";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class)
            return "REAL";
        if (t == byte[].class)
            return "BLOB";
        // A field whose type is a Model subclass gets a TEXT column in this stub. ActiveAndroid
        // declares such a field INTEGER, referencing the other model's table.
        return "TEXT";
    }

    static final class TableInfo {
        final String name;
        final String idName;
        final List<Field> fields = new ArrayList<>();
        final List<String> columns = new ArrayList<>();

        TableInfo(Class<?> type) {
            Table table = type.getAnnotation(Table.class);
            name = table != null ? table.name() : type.getSimpleName();
            idName = table != null ? table.id() : "Id";
            for (Class<?> c = type; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Column column = f.getAnnotation(Column.class);
                    if (column == null || Modifier.isStatic(f.getModifiers()))
                        continue;
                    f.setAccessible(true);
                    fields.add(f);
                    columns.add(column.name().isEmpty() ? f.getName() : column.name());
                }
            }
        }
    }
}
