// Stand-in for SQLCipher's SQLiteConnection (net.zetetic:sqlcipher-android), whose native library
// does not load here. It runs statements on the android.database.sqlite database it wraps.
package net.zetetic.database.sqlcipher;

import android.os.CancellationSignal;

public final class SQLiteConnection {
    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteConnection(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public void execute(String sql, Object[] bindArgs, CancellationSignal cancellationSignal) {
        if (cancellationSignal != null) {
            cancellationSignal.throwIfCanceled();
        }
        if (bindArgs == null) {
            database.execSQL(sql);
        } else {
            database.execSQL(sql, bindArgs);
        }
    }
}
