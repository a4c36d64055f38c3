// Stand-in for the platform's NwException: the checked error of platform calls.
package net.sysaza.utilities.exceptions;

public class NwException extends Exception {

	public NwException(String message) {
		super(message);
	}

	public NwException(String message, Throwable cause) {
		super(message, cause);
	}
}
