// Stand-in for ActiveAndroid's Select query (see com.activeandroid.ActiveAndroid): the rows of one
// model's table, in table order, that match a WHERE clause whose values are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public class Select {
    private Class<? extends Model> type;
    private String where;
    private String[] args;

    public Select all() {
        return this;
    }

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Select where(String clause, Object... values) {
        where = clause;
        args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> result = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.database(type).query(ActiveAndroid.table(type), null, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                result.add((T) Model.load(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        // Loads every matching row and returns the first, or null when none match; ActiveAndroid's
        // own executeSingle instead limits the query to one row.
        List<T> result = execute();
        return result.isEmpty() ? null : result.get(0);
    }
}
