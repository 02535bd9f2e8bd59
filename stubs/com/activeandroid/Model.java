/*
 * Stand-in for the ActiveAndroid library, written for this project: the base class of every
 * stored model. The @Column fields are one row of the model's table, keyed by Id.
 */
package com.activeandroid;

import android.content.ContentValues;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

public abstract class Model {

    /**
     * Null until the first save; set by ActiveAndroid.query for loaded rows.
     */
    Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or updates it once it has an id. A model field is stored as the referenced
     * row's id.
     */
    public Long save() {
        Class<? extends Model> type = getClass();
        ActiveAndroid.createTable(type);

        ContentValues values = new ContentValues();
        for (Field field : ActiveAndroid.getColumnFields(type)) {
            String name = field.getAnnotation(Column.class).name();
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Model) {
                values.put(name, ((Model) value).getId());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Date) {
                values.put(name, ((Date) value).getTime());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, value.toString());
            }
        }

        String table = "\"" + ActiveAndroid.getTableName(type) + "\"";
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.getDatabase().update(table, values, "Id = ?", new String[] { mId.toString() });
        }
        ActiveAndroid.putCached(this);

        return mId;
    }

    /**
     * Deletes the row; the foreign keys remove the rows that hang on it.
     */
    public void delete() {
        ActiveAndroid.createTable(getClass());
        ActiveAndroid.getDatabase().delete("\"" + ActiveAndroid.getTableName(getClass()) + "\"",
                "Id = ?", new String[] { mId.toString() });
        ActiveAndroid.removeCached(this);
    }

    /**
     * The stored row with the id, or null when there is none.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    /**
     * The rows of the given model whose foreignKey column holds this row's id, in id order.
     */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where("\"" + foreignKey + "\" = ?", getId()).orderBy("Id").execute();
    }

    /**
     * Same table and same id. An unsaved model equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Model) || mId == null) {
            return false;
        }

        Model other = (Model) obj;
        return mId.equals(other.mId)
                && ActiveAndroid.getTableName(getClass()).equals(ActiveAndroid.getTableName(other.getClass()));
    }

    @Override
    public int hashCode() {
        if (mId == null) {
            return super.hashCode();
        }

        return 31 * ActiveAndroid.getTableName(getClass()).hashCode() + mId.hashCode();
    }
}
