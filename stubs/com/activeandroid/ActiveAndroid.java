// Stand-in for the ActiveAndroid ORM, which no registry here serves: a small working replacement
// over android.database.sqlite, with only the members that the app calls.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteDatabase database;
    /** The model classes whose table is known to exist in the open database. */
    private static final Set<Class<?>> tables = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        database = context.openOrCreateDatabase("activeandroid.db", Context.MODE_PRIVATE, null);
        tables.clear();
    }

    /**
     * Gives the database with the table of the given model class in it, made from its
     * annotations the first time the class is used with this database.
     */
    public static SQLiteDatabase database(Class<?> type) {
        if (tables.contains(type)) {
            return database;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type)
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : type.getFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                sql.append(", ").append(column.name())
                        .append(field.getType() == Integer.class ? " INTEGER" : " TEXT");
            }
        }
        database.execSQL(sql.append(")").toString());
        tables.add(type);
        return database;
    }

    public static String table(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }
}
