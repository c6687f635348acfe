/*
 * Reads and writes whole UTF-8 text files by name in the app's private files dir. save replaces
 * earlier content because MODE_PRIVATE truncates the file. read throws FileNotFoundException for a
 * missing name, which callers can avoid by checking fileIsExists first.
 */
package com.dordetor.app.mall.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;

public class SaveCache {
	private Context context;

	public SaveCache(Context context) {
		this.context = context;
	}

	public boolean fileIsExists(String name) {
		return context.getFileStreamPath(name).exists();
	}

	public String read(String name) throws IOException {
		FileInputStream in = context.openFileInput(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public void save(String name, String content) throws IOException {
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
