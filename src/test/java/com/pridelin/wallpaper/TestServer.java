package com.pridelin.wallpaper;

import java.io.File;
import java.io.IOException;

import stubs.ContentServer;

/**
 * Test support: starts the stand-in content server once, on its default data, for the tests that
 * need the network. The JVM maps the app's hosts to this machine (stubs/hosts, surefire's argLine).
 */
public class TestServer {
	private static final String STOP = "test.content.server.stop";
	private static boolean started;

	public static synchronized void ensureStarted() {
		if (started) {
			return;
		}
		try {
			start(new File("stubs/data"));
		} catch (java.net.BindException e) {
			// Already serving: another test sandbox of this JVM started it.
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		started = true;
	}

	/**
	 * Serves another data folder (null: stops serving) in place of the running server, whichever
	 * test sandbox of this JVM started it (each sandbox has its own copy of ContentServer).
	 */
	public static synchronized void serve(File data) {
		Object stop = System.getProperties().remove(STOP);
		if (stop instanceof Runnable) {
			((Runnable) stop).run();
		}
		started = data != null;
		try {
			if (data != null) {
				start(data);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void start(File data) throws IOException {
		ContentServer.start(data, 80);
		System.getProperties().put(STOP, (Runnable) ContentServer::stop);
	}
}
