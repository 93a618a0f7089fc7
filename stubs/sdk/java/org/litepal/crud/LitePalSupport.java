// Small working replacement for LitePal's model base: save and saveOrUpdate write the row through LitePal's SQLite table.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.litepal.LitePal;

public class LitePalSupport {
    private long baseObjId;

    public long getBaseObjId() {
        return baseObjId;
    }

    public void setBaseObjId(long id) {
        baseObjId = id;
    }

    public boolean save() {
        synchronized (LitePal.class) {
            String table = LitePal.table(getClass());
            ContentValues cv = LitePal.values(this);
            if (baseObjId > 0) return LitePal.db().update(table, cv, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0 || insert(table, cv);
            return insert(table, cv);
        }
    }

    private boolean insert(String table, ContentValues cv) {
        long id = LitePal.db().insert(table, null, cv);
        if (id > 0) baseObjId = id;
        return id > 0;
    }

    /** conditions[0] is a where clause with ? placeholders, the rest are its arguments. Updates every matching row, or inserts when none matches. */
    public boolean saveOrUpdate(String... conditions) {
        if (conditions == null || conditions.length == 0) return save();
        synchronized (LitePal.class) {
            String table = LitePal.table(getClass());
            String[] args = Arrays.copyOfRange(conditions, 1, conditions.length);
            SQLiteDatabase db = LitePal.db();
            try (Cursor c = db.query(table, new String[]{"id"}, conditions[0], args, null, null, "id")) {
                if (!c.moveToFirst()) return insert(table, LitePal.values(this));
                baseObjId = c.getLong(0);
            }
            return db.update(table, LitePal.values(this), conditions[0], args) > 0;
        }
    }
}
