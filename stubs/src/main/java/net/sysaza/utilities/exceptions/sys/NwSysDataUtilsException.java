// Stand-in for the platform's NwSysDataUtilsException: a failed mapping in NwDataUtils.
package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.NwException;

public class NwSysDataUtilsException extends NwException {

	public NwSysDataUtilsException(String message, Throwable cause) {
		super(message, cause);
	}
}
