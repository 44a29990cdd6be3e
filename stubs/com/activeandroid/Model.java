// Stand-in for ActiveAndroid's Model (see com.activeandroid.ActiveAndroid): one row of its table.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {
    private Long id;

    /**
     * Inserts a new row, or updates the row of an object that has one, even when that row has
     * been deleted since: then nothing is written.
     */
    public void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getClass().getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    Object value = field.get(this);
                    values.put(column.name(), value == null ? null : value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = ActiveAndroid.table(getClass());
        if (id == null) {
            id = ActiveAndroid.database(getClass()).insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.database(getClass()).update(table, values, "Id=?", new String[]{id.toString()});
        }
    }

    public void delete() {
        ActiveAndroid.database(getClass()).delete(ActiveAndroid.table(getClass()), "Id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Builds an object of the given class from the cursor's current row.
     */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            T model = type.getConstructor().newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : type.getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    int index = cursor.getColumnIndexOrThrow(column.name());
                    field.set(model, cursor.isNull(index) ? null
                            : field.getType() == Integer.class ? (Object) cursor.getInt(index) : cursor.getString(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
