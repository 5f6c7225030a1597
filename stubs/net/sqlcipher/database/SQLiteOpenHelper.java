/*
 * Stand-in for SQLCipher for Android's SQLiteOpenHelper, handing on to android.database.sqlite.SQLiteOpenHelper,
 * which calls onConfigure, onCreate, onUpgrade and onOpen as SQLCipher's does. The hook runs before them.
 * The passphrase is taken but the file is NOT encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {
	private final android.database.sqlite.SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;

	public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version, final SQLiteDatabaseHook hook) {
		mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
				if (hook != null) {
					// Both hooks run back to back with no key applied between them, where
					// SQLCipher keys the database after preKey and before postKey.
					hook.preKey(wrap(db));
					hook.postKey(wrap(db));
				}
				SQLiteOpenHelper.this.onConfigure(wrap(db));
			}

			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}

			@Override
			public void onOpen(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onOpen(wrap(db));
			}
		};
	}

	private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (mDatabase == null || mDatabase.mDb != db)
			mDatabase = new SQLiteDatabase(db);
		return mDatabase;
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return wrap(mHelper.getWritableDatabase());
	}

	public synchronized void close() {
		mHelper.close();
		mDatabase = null;
	}

	public void onConfigure(SQLiteDatabase db) {
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onOpen(SQLiteDatabase db) {
	}
}
