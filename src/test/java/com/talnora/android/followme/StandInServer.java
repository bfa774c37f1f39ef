package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

/**
 * For tests that need the stand-in server (stubs/server): start() runs it for the build dir whose
 * hosts file and trust store the pom hands this JVM, once per JVM, on a fresh copy of its data (a
 * server left running is stopped and its state dropped first), with MedExpo's dated rows around now
 * (Fixtures.aroundNow); it stops when the JVM ends. settle() lets the app's background work and the
 * main looper run until both are quiet. serve("stop") takes the server down (the device offline),
 * serve("start") brings it back.
 */
public class StandInServer {

	private static final File BUILD = new File(System.getProperty("jdk.net.hosts.file", "target/hosts")).getAbsoluteFile().getParentFile();
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		serve("stop");
		try (Stream<java.nio.file.Path> old = Files.walk(BUILD.toPath().resolve("server/state"))) {
			old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (java.nio.file.NoSuchFileException none) {
		}
		serve("start");
		Files.write(state("shows/medexpo/data.sql").toPath(), ("\n" + String.join(";\n", Fixtures.aroundNow(TimeZone.getTimeZone("Europe/London")))
				+ ";\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		started = true;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> serve("stop")));
	}

	static void serve(String command) {
		try {
			if (new ProcessBuilder("bash", "stubs/server/serve.sh", BUILD.getPath(), command).inheritIO().start().waitFor() != 0) {
				throw new IllegalStateException("stand-in server: " + command + " failed");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A file of the server's state. */
	static File state(String path) {
		return new File(BUILD, "server/state/" + path);
	}

	public static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 3; quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
