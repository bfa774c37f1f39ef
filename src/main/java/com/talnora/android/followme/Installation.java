package com.talnora.android.followme;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The id of this installation of the app: a random id made on first use and kept in the file
 * INSTALLATION of the app's files directory (shared by all shows).
 */
public class Installation {

	private static String id;

	public static synchronized String id(Context ctx) {
		if (id == null) {
			File file = new File(ctx.getFilesDir(), "INSTALLATION");
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				byte[] bytes = new byte[(int) file.length()];
				in.readFully(bytes);
				in.close();
				id = new String(bytes, "UTF-8");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
