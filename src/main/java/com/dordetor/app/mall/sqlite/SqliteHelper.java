/*
 * Creates and upgrades the app's local SQLite database with three tables: keywordRecord, cart and
 * favority. Android's SQLiteOpenHelper calls onCreate when the database is first opened and
 * onUpgrade when the stored version is lower than the version this helper passes. The upgrade
 * drops all three tables and reruns onCreate, so no data survives a version change.
 */
package com.dordetor.app.mall.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * @desc 数据库对象
 */
public class SqliteHelper extends SQLiteOpenHelper {
	private static final String TAG = "dordetor.SqliteHelper";
	/**
	 * Every constructor passes this constant to SQLiteOpenHelper, so raising it is what triggers
	 * onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "dordetor.db";


	/**
	 * The version argument is not used here or in the next constructor; each one opens at
	 * DATABASE_VERSION.
	 */
	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, DATABASE_VERSION);
	}

    public SqliteHelper(Context context, String databaseName, int version) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    public SqliteHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }
    /**
     * Opens the default file dordetor.db; the other constructors take the file name from the
     * caller.
     */
    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
	 * 系统调用 创建表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		infoLog("creating new keywordRecord table");
        infoLog("creating new cart table");
        infoLog("creating new favority table");
		// key is UNIQUE, so inserting a keyword already present violates the constraint unless the
		// insert names a conflict rule; _id is assigned automatically.
		db.execSQL("CREATE TABLE keywordRecord ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "date INTEGER,"
				+ "key TEXT UNIQUE);");
        // id is an INTEGER PRIMARY KEY, so SQLite fills it with the next rowid when an insert
        // omits it; prices and dates are stored as text.
        db.execSQL("CREATE TABLE \"cart\" (\"id\" INTEGER PRIMARY KEY  NOT NULL , \"shopName\" VARCHAR," +
                "\"productId\" VARCHAR,\"productName\" VARCHAR,\"productCount\" INTEGER," +
                "\"productPrice\" VARCHAR,\"date\" VARCHAR,\"imageUrl\" VARCHAR," +
                "\"productAttibute\" VARCHAR)");

        db.execSQL("CREATE TABLE \"favority\" (\"id\" INTEGER PRIMARY KEY  NOT NULL , \"shopName\" VARCHAR," +
                "\"productId\" VARCHAR,\"productName\" VARCHAR,\"productPrice\" VARCHAR," +
                "\"date\" VARCHAR,\"imageUrl\" VARCHAR)");
	}

	/**
	 * 数据库升级时系统调用
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("SqliteHelper", "database upgrade");
		infoLog("onUpgrade: from " + oldVersion + " to " + newVersion);
		// IF EXISTS keeps the upgrade from failing when a table is missing; every row in the three
		// tables is lost before onCreate recreates them empty.
		db.execSQL("DROP TABLE IF EXISTS keywordRecord"); // 先删除原先的表
        db.execSQL("DROP TABLE IF EXISTS cart");
        db.execSQL("DROP TABLE IF EXISTS favority");
        onCreate(db); // 创建数据表
	}

	private static void infoLog(String data){
		Log.i(TAG,data);
	}
}
