package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * For tests that need the stand-in server (stubs/server): start() runs it for the build dir whose
 * hosts file and trust store the pom hands this JVM (once per JVM; a server already running is
 * used and left running, one started here is stopped when the JVM ends). settle() lets the app's
 * background work and the main looper run until both are quiet.
 */
public class StandInServer {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		final String buildDir = new File(System.getProperty("jdk.net.hosts.file", "target/hosts")).getParent();
		File pid = new File(buildDir, "server/pid");
		boolean running = pid.exists() && ProcessHandle.of(Long.parseLong(new String(java.nio.file.Files.readAllBytes(pid.toPath())).trim())).isPresent();
		if (new ProcessBuilder("bash", "stubs/server/serve.sh", buildDir).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("the stand-in server did not start");
		}
		started = true;
		if (!running) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						new ProcessBuilder("bash", "stubs/server/serve.sh", buildDir, "stop").inheritIO().start().waitFor();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 3; quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
