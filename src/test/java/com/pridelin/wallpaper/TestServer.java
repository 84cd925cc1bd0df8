/*
 * Starts, restarts and stops the content server by reflection on the class that the system class
 * loader returns. The started flag records whether this copy of the class has run the start. Every
 * entry point goes through call. It rethrows an IOException from the server method as it is and
 * wraps any other failure in IllegalStateException.
 */
package com.pridelin.wallpaper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Test support: starts the stand-in content server once, on its default data, for the tests that
 * need the network. The JVM maps the app's hosts to this machine (stubs/hosts, surefire's argLine).
 * The server is the copy of stubs.ContentServer that the system class loader holds, so every
 * Robolectric sandbox of this JVM sees the same one and a test can stop it or point it elsewhere.
 */
public class TestServer {
	private static boolean started;

	public static synchronized void ensureStarted() {
		if (started) {
			return;
		}
		try {
			// Port 80 is the default port for http.
			call("start", new File("stubs/data"), 80);
		} catch (java.net.BindException e) {
			// Already serving: another test sandbox of this JVM started it.
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Also set after a BindException, so later calls in this sandbox skip the start.
		started = true;
	}

	/** Serves another data folder from now on (restarts the server). */
	public static synchronized void serve(File dataDir) {
		try {
			// Stopping first frees the port. If stop throws, no new start is tried, and the
			// IOException leaves as IllegalStateException.
			stop();
			call("start", dataDir, 80);
			started = true;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stops the server: the app's hosts become unreachable until serve or ensureStarted. */
	public static synchronized void stop() throws IOException {
		call("stop");
		started = false;
	}

	private static void call(String method, Object... args) throws IOException {
		try {
			Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stubs.ContentServer");
			// The parameter types are chosen only by argument count: none for stop, and (File,
			// int) otherwise, which fits the start calls in this class.
			Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[] {File.class, int.class};
			// The null receiver means a static method is called. The int port travels boxed in
			// args and is unboxed by reflection.
			server.getMethod(method, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
