package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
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
					SyncEngine.writeFile(file, UUID.randomUUID().toString());
				}
				id = SyncEngine.readFile(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
