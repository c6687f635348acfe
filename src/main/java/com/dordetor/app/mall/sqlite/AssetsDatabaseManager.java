/*
 * A process-wide cache of read-only SQLiteDatabase handles, one per asset name. initManager must
 * run before getManager, which returns null until then. getDatabase reuses an open handle, or else
 * copies the asset to getDatabasePath(name) when no file exists there and opens it read-only. An
 * existing file is never recopied.
 */
package com.dordetor.app.mall.sqlite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Opens databases shipped in assets/, copied once into the app's database dir. */
public class AssetsDatabaseManager {
	private static AssetsDatabaseManager instance;
	private Context context;
	private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	private AssetsDatabaseManager(Context context) {
		this.context = context;
	}

	public static void initManager(Context context) {
		if (instance == null) {
			// Keeps the application context, so the singleton holds no activity.
			instance = new AssetsDatabaseManager(context.getApplicationContext());
		}
	}

	public static AssetsDatabaseManager getManager() {
		return instance;
	}

	public synchronized SQLiteDatabase getDatabase(String name) {
		SQLiteDatabase db = databases.get(name);
		if (db != null && db.isOpen()) {
			return db;
		}
		File file = context.getDatabasePath(name);
		if (!file.exists()) {
			try {
				copyAsset(name, file);
			} catch (IOException e) {
				// Deletes a partial copy so the next call retries instead of opening a truncated
				// file.
				file.delete();
				throw new RuntimeException("cannot copy asset " + name, e);
			}
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		databases.put(name, db);
		return db;
	}

	private void copyAsset(String name, File file) throws IOException {
		file.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(name);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
