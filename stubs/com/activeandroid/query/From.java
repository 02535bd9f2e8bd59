/*
 * Stand-in for the ActiveAndroid library, written for this project: a SELECT over one model's
 * table. The values of the where/and clauses are bound as parameters.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArguments = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> type) {
        mType = type;
    }

    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    /**
     * Joins the clause to the earlier ones with AND; its values follow theirs.
     */
    public From and(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append("(").append(clause).append(")");
        Collections.addAll(mArguments, args);
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        // The table is created here on first query, unlike ActiveAndroid, which creates all model
        // tables when the database is set up.
        ActiveAndroid.createTable(mType);
        return (List<T>) ActiveAndroid.query(mType, toSql("*"), getArguments());
    }

    /**
     * The first row, or null when none matches.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        ActiveAndroid.createTable(mType);
        List<? extends Model> models = ActiveAndroid.query(mType, toSql("*") + " LIMIT 1", getArguments());
        return models.isEmpty() ? null : (T) models.get(0);
    }

    public boolean exists() {
        ActiveAndroid.createTable(mType);
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(toSql("1") + " LIMIT 1", getArguments());
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    private String toSql(String columns) {
        StringBuilder sql = new StringBuilder("SELECT " + columns + " FROM \"" + ActiveAndroid.getTableName(mType) + "\"");
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }

        return sql.toString();
    }

    /**
     * Booleans go as 1/0, dates as milliseconds and models as their id.
     */
    private String[] getArguments() {
        String[] args = new String[mArguments.size()];
        for (int i = 0; i < args.length; i++) {
            Object arg = mArguments.get(i);
            if (arg instanceof Boolean) {
                args[i] = (Boolean) arg ? "1" : "0";
            } else if (arg instanceof Date) {
                args[i] = String.valueOf(((Date) arg).getTime());
            } else if (arg instanceof Model) {
                args[i] = String.valueOf(((Model) arg).getId());
            } else {
                args[i] = arg.toString();
            }
        }

        return args;
    }
}
