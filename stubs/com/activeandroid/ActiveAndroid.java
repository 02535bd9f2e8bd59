/*
 * Stand-in for the ActiveAndroid library, written for this project. It keeps the SQLite database,
 * creates each model's table on first use from its annotations, and keeps one object per row
 * (the identity map) while the app runs.
 */
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActiveAndroid {

    private static volatile SQLiteDatabase sDatabase;

    /**
     * Loaded or saved objects keyed by class name and id. The lock is held only around map access,
     * never across a database call, so a transaction on another thread cannot deadlock with it.
     */
    private static final Map<String, Model> sCache = new HashMap<>();

    /**
     * Classes whose table exists. CREATE TABLE IF NOT EXISTS may run twice when two threads race,
     * which is harmless.
     */
    private static final Set<Class<?>> sCreatedTables = Collections.synchronizedSet(new HashSet<Class<?>>());

    private ActiveAndroid() {
    }

    /**
     * Opens (or creates) the database with foreign keys on and forgets every object and table
     * known so far, since a test run starts each test with a new application.
     */
    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        SQLiteDatabase database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        database.setForeignKeyConstraintsEnabled(true);

        synchronized (sCache) {
            sCache.clear();
        }
        sCreatedTables.clear();
        sDatabase = database;
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    /**
     * Transactions nest: an inner endTransaction without success makes the outer one roll back.
     */
    public static void beginTransaction() {
        sDatabase.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDatabase.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDatabase.endTransaction();
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * The @Column fields of the class and its superclasses up to Model.
     */
    public static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }

        return fields;
    }

    /**
     * Creates the table of the class, after the tables its model fields refer to.
     */
    public static void createTable(Class<? extends Model> type) {
        if (sCreatedTables.contains(type)) {
            return;
        }

        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + getTableName(type)
                + "\" (\"Id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumnFields(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", \"").append(column.name()).append("\" ");
            sql.append(field.getType() == String.class ? "TEXT" : "INTEGER");

            if (Model.class.isAssignableFrom(field.getType())) {
                Class<? extends Model> reference = field.getType().asSubclass(Model.class);
                createTable(reference);
                sql.append(" REFERENCES \"").append(getTableName(reference)).append("\"(\"Id\")");
                sql.append(" ON DELETE ").append(column.onDelete().name().replace('_', ' '));
                sql.append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
            }
        }
        sql.append(")");

        sDatabase.execSQL(sql.toString());
        sCreatedTables.add(type);
    }

    /**
     * Runs a SELECT over the table of the class and turns each row into its model object: the
     * object already in memory for that id (its @Column fields refreshed) or a new one.
     */
    public static <T extends Model> List<T> query(Class<T> type, String sql, String[] args) {
        List<Field> fields = getColumnFields(type);

        // The rows are read first and the cursor closed, since model fields load further rows.
        List<Object[]> rows = new ArrayList<>();
        Cursor cursor = sDatabase.rawQuery(sql, args);
        try {
            int idIndex = cursor.getColumnIndexOrThrow("Id");
            while (cursor.moveToNext()) {
                Object[] row = new Object[fields.size() + 1];
                row[0] = cursor.getLong(idIndex);
                for (int i = 0; i < fields.size(); i++) {
                    Field field = fields.get(i);
                    int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                    if (cursor.isNull(index)) {
                        row[i + 1] = null;
                    } else if (field.getType() == String.class) {
                        row[i + 1] = cursor.getString(index);
                    } else {
                        row[i + 1] = cursor.getLong(index);
                    }
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }

        List<T> models = new ArrayList<>();
        for (Object[] row : rows) {
            Long id = (Long) row[0];
            T model;
            synchronized (sCache) {
                model = type.cast(sCache.get(type.getName() + "#" + id));
                if (model == null) {
                    model = newInstance(type);
                    model.mId = id;
                    sCache.put(type.getName() + "#" + id, model);
                }
            }

            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Object value = toFieldValue(field.getType(), row[i + 1]);
                // A NULL column leaves a primitive field as it is.
                if (value != null || !field.getType().isPrimitive()) {
                    try {
                        field.set(model, value);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            models.add(model);
        }

        return models;
    }

    static void putCached(Model model) {
        synchronized (sCache) {
            sCache.put(model.getClass().getName() + "#" + model.getId(), model);
        }
    }

    static void removeCached(Model model) {
        synchronized (sCache) {
            sCache.remove(model.getClass().getName() + "#" + model.getId());
        }
    }

    /**
     * Turns a stored value (String, Long or null) into the value of a field of the given type.
     */
    @SuppressWarnings("unchecked")
    private static Object toFieldValue(Class<?> type, Object stored) {
        if (stored == null || type == String.class) {
            return stored;
        }

        long value = (Long) stored;
        if (type == int.class || type == Integer.class) {
            return (int) value;
        } else if (type == boolean.class || type == Boolean.class) {
            return value != 0;
        } else if (type == Date.class) {
            return new Date(value);
        } else if (Model.class.isAssignableFrom(type)) {
            return value == 0 ? null : Model.load((Class<? extends Model>) type, value);
        }

        return value;
    }

    private static <T extends Model> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
