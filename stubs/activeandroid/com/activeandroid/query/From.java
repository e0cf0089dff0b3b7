/*
 * Stand-in for ActiveAndroid, written for this project: the FROM part of a query. Each where()
 * clause is joined with AND and its values are bound as parameters; execute() runs the query.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.ModelQueries;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();
    private String mOrderBy;
    private String mLimit;
    private String mOffset;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        if (mWhere.length() > 0)
            mWhere.append(" AND ");
        mWhere.append('(').append(clause).append(')');
        for (Object arg : args) {
            if (arg instanceof Boolean)
                mArgs.add((Boolean) arg ? "1" : "0");
            else if (arg instanceof Model)
                mArgs.add(String.valueOf(((Model) arg).getId()));
            else
                mArgs.add(String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        mOffset = String.valueOf(offset);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            ModelQueries.delete(mType, whereOrNull(), args());
            // A delete gives an empty list in this stub, unlike ActiveAndroid, whose execute()
            // returns null for a Delete.
            return new ArrayList<>();
        }
        String limit = mLimit;
        if (mOffset != null)
            limit = mOffset + "," + (mLimit != null ? mLimit : String.valueOf(Long.MAX_VALUE));
        return (List<T>) ModelQueries.select(mType, whereOrNull(), args(), mOrderBy, limit);
    }

    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        String saved = mLimit;
        mLimit = "1";
        List<T> rows = execute();
        mLimit = saved;
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        Cursor cursor = ModelQueries.count(mType, whereOrNull(), args());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String whereOrNull() {
        return mWhere.length() > 0 ? mWhere.toString() : null;
    }

    private String[] args() {
        return mArgs.toArray(new String[0]);
    }
}
