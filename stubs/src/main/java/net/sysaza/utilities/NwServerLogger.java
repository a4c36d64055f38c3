// Stand-in for the platform's NwServerLogger: hands each call on to java.util.logging.
package net.sysaza.utilities;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NwServerLogger {

	private static final Logger LOG = Logger.getLogger("net.sysaza.server");

	private NwServerLogger() {
	}

	public static void startup(String msg) {
		LOG.info(msg);
	}

	public static void warning(String msg) {
		LOG.warning(msg);
	}

	public static void fatal(String msg, Throwable ex) {
		LOG.log(Level.SEVERE, msg, ex);
	}

	public static void error(String msg) {
		LOG.severe(msg);
	}

	public static void error(String msg, Throwable ex) {
		LOG.log(Level.SEVERE, msg, ex);
	}

	public static void error(Supplier<String> msg) {
		LOG.severe(msg);
	}

	public static void info(Supplier<String> msg) {
		LOG.info(msg);
	}

	public static void debug(Supplier<String> msg) {
		LOG.fine(msg);
	}

	public static void trace(Supplier<String> msg) {
		LOG.finest(msg);
	}
}
