/*
 * Stand-in for SQLCipher for Android's SQLiteDatabaseHook (SQLCipher is served only as an AAR whose
 * native library cannot load on the JVM). Called around the keying of a database that is opened.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
