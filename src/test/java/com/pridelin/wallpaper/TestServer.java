package com.pridelin.wallpaper;

import java.io.File;
import java.io.IOException;

import stubs.ContentServer;

/**
 * Test support: starts the stand-in content server once, on its default data, for the tests that
 * need the network. The JVM maps the app's hosts to this machine (stubs/hosts, surefire's argLine).
 */
public class TestServer {
	private static boolean started;

	public static synchronized void ensureStarted() {
		if (started) {
			return;
		}
		try {
			ContentServer.start(new File("stubs/data"), 80);
		} catch (java.net.BindException e) {
			// Already serving: another test sandbox of this JVM started it.
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		started = true;
	}
}
