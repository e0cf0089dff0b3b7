/*
 * Stand-in for ActiveAndroid, written for this project: the base of the stored models. save()
 * inserts the row, or updates it once it has a key; delete() removes it; rows read by the queries
 * are filled in through loadFromCursor.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        ActiveAndroid.TableInfo info = ActiveAndroid.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < info.fields.size(); i++) {
                Field f = info.fields.get(i);
                String column = info.columns.get(i);
                Object value = f.get(this);
                if (value == null)
                    values.putNull(column);
                else if (value instanceof Boolean)
                    values.put(column, (Boolean) value ? 1 : 0);
                else if (value instanceof Integer || value instanceof Long || value instanceof Short
                        || value instanceof Byte)
                    values.put(column, ((Number) value).longValue());
                else if (value instanceof Double || value instanceof Float)
                    values.put(column, ((Number) value).doubleValue());
                else if (value instanceof byte[])
                    values.put(column, (byte[]) value);
                else if (value instanceof Model)
                    values.put(column, ((Model) value).getId());
                else
                    values.put(column, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(ActiveAndroid.quote(info.name), null, values);
        } else {
            ActiveAndroid.getDatabase().update(ActiveAndroid.quote(info.name), values,
                    ActiveAndroid.quote(info.idName) + "=?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        if (mId == null)
            return;
        ActiveAndroid.TableInfo info = ActiveAndroid.getTableInfo(getClass());
        ActiveAndroid.getDatabase().delete(ActiveAndroid.quote(info.name),
                ActiveAndroid.quote(info.idName) + "=?", new String[]{mId.toString()});
        mId = null;
    }

    final void loadFromCursor(Cursor cursor) {
        ActiveAndroid.TableInfo info = ActiveAndroid.getTableInfo(getClass());
        int idIndex = cursor.getColumnIndex(info.idName);
        if (idIndex >= 0 && !cursor.isNull(idIndex))
            mId = cursor.getLong(idIndex);
        try {
            for (int i = 0; i < info.fields.size(); i++) {
                Field f = info.fields.get(i);
                int index = cursor.getColumnIndex(info.columns.get(i));
                if (index < 0)
                    continue;
                Class<?> t = f.getType();
                boolean isNull = cursor.isNull(index);
                // This stub leaves a field of a Model or enum type as it was. ActiveAndroid reads
                // the stored id or name back into the object.
                if (t == int.class) f.setInt(this, cursor.getInt(index));
                else if (t == long.class) f.setLong(this, cursor.getLong(index));
                else if (t == short.class) f.setShort(this, cursor.getShort(index));
                else if (t == byte.class) f.setByte(this, (byte) cursor.getInt(index));
                else if (t == boolean.class) f.setBoolean(this, cursor.getInt(index) != 0);
                else if (t == double.class) f.setDouble(this, cursor.getDouble(index));
                else if (t == float.class) f.setFloat(this, cursor.getFloat(index));
                else if (isNull) f.set(this, null);
                else if (t == Integer.class) f.set(this, cursor.getInt(index));
                else if (t == Long.class) f.set(this, cursor.getLong(index));
                else if (t == Boolean.class) f.set(this, cursor.getInt(index) != 0);
                else if (t == Double.class) f.set(this, cursor.getDouble(index));
                else if (t == Float.class) f.set(this, cursor.getFloat(index));
                else if (t == byte[].class) f.set(this, cursor.getBlob(index));
                else if (t == String.class) f.set(this, cursor.getString(index));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
