// Stand-in for ActiveAndroid's Model (not served by any registry): one row of the @Table, its @Column fields mapped by reflection.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.joda.time.DateTime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Column values: String as TEXT; int, long, boolean (0/1), DateTime (epoch millis) and a Model
 * (its Id) as INTEGER; float and double as REAL. Every table has the key column "Id".
 */
public abstract class Model {
    private static final String ID = "Id";

    private Long mId;

    public Model() {
    }

    public Long getId() {
        return mId;
    }

    /**
     * Inserts the row on the first save, updates it afterwards, then notifies observers of the
     * row's ContentProvider URI.
     */
    public void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(getClass())) {
                put(values, field.getAnnotation(Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // save returns nothing in this stub, whereas ActiveAndroid's save returns the row's Id;
        // the Id can only be read through getId.
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insertOrThrow(tableName(getClass()), null, values);
        } else {
            ActiveAndroid.getDatabase().update(tableName(getClass()), values, ID + "=?",
                    new String[]{String.valueOf(mId)});
        }
        ActiveAndroid.notifyChange(getClass(), mId);
    }

    public void delete() {
        delete(getClass(), mId);
    }

    /**
     * The row with this Id, or null.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        // Each call builds a new instance from the row, unlike ActiveAndroid, which hands back the
        // instance it has cached for that Id.
        return new Select().from(type).where(ID + "=?", id).executeSingle();
    }

    public static void delete(Class<? extends Model> type, long id) {
        ActiveAndroid.getDatabase().delete(tableName(type), ID + "=?", new String[]{String.valueOf(id)});
        ActiveAndroid.notifyChange(type, id);
    }

    /**
     * Fills this model from the cursor's current row; a Model-typed column is loaded by its Id.
     */
    public void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        try {
            for (Field field : columnFields(getClass())) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) field.set(this, null);
                } else if (type == String.class) {
                    field.set(this, cursor.getString(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(this, cursor.getInt(index) != 0);
                } else if (type == int.class || type == Integer.class) {
                    field.set(this, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(this, cursor.getLong(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(this, cursor.getDouble(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(this, cursor.getFloat(index));
                } else if (type == DateTime.class) {
                    field.set(this, new DateTime(cursor.getLong(index)));
                } else {
                    field.set(this, load(type.asSubclass(Model.class), cursor.getLong(index)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName(getClass()) + "@" + mId;
    }

    static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(type)
                + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(type)) {
            Class<?> t = field.getType();
            sql.append(", ").append(field.getAnnotation(Column.class).name()).append(
                    t == String.class ? " TEXT" : t == double.class || t == Double.class
                            || t == float.class || t == Float.class ? " REAL" : " INTEGER");
        }
        return sql.append(')').toString();
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static List<Field> columnFields(Class<?> type) {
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

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof DateTime) {
            values.put(column, ((DateTime) value).getMillis());
        } else if (value instanceof Model) {
            values.put(column, ((Model) value).getId());
        } else {
            // Values that ActiveAndroid stores, such as enums and byte arrays, or types it maps
            // through a registered TypeSerializer, throw here instead.
            throw new IllegalArgumentException("Unsupported column type " + value.getClass() + " of " + column);
        }
    }
}
