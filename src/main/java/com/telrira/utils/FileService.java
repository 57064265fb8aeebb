package com.telrira.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileService {
	private Context context;

	public FileService(Context context) {
		this.context = context;
	}

	// Writes data to name in the files dir; the installer reads it from there
	@SuppressWarnings("deprecation")
	public void save(String name, byte[] data) throws IOException {
		FileOutputStream out = context.openFileOutput(name, Context.MODE_WORLD_READABLE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
