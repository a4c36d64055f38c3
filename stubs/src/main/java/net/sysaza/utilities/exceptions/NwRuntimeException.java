// Stand-in for the platform's NwRuntimeException: an unchecked error whose message comes from its code's bundle.
package net.sysaza.utilities.exceptions;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class NwRuntimeException extends RuntimeException {

	private final ErrorCodeBase errorCode;

	public NwRuntimeException(ErrorCodeBase errorCode, String... params) {
		this(null, false, errorCode, params);
	}

	public NwRuntimeException(Throwable cause, boolean log, ErrorCodeBase errorCode, String... params) {
		super(message(errorCode, params), cause);
		this.errorCode = errorCode;
		if (log) {
			Logger.getLogger("net.sysaza.server").log(errorCode.getErrorLogSeverity().getLevel(), getMessage(), this);
		}
	}

	public ErrorCodeBase getErrorCode() {
		return errorCode;
	}

	private static String message(ErrorCodeBase errorCode, String... params) {
		try {
			String pattern = ResourceBundle.getBundle(errorCode.getErrorType()).getString(errorCode.getResourceBundleKey());
			return MessageFormat.format(pattern, (Object[]) params);
		} catch (MissingResourceException ex) {
			return errorCode.getResourceBundleKey() + " " + Arrays.toString(params);
		}
	}
}
