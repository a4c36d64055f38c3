// Stand-in for the platform's ErrorLogSeverity: the log level an error code is logged at.
package net.sysaza.utilities.exceptions;

import java.util.logging.Level;

public enum ErrorLogSeverity {
	INFO(Level.INFO);

	private final Level level;

	ErrorLogSeverity(Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return level;
	}
}
