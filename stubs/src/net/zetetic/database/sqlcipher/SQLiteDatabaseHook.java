// Stand-in for SQLCipher's SQLiteDatabaseHook (net.zetetic:sqlcipher-android), whose native library
// does not load here. The stand-in SQLiteDatabase calls both hooks around opening the database.
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
