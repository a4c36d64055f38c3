// Stand-in for the platform's NwStringUtils: interning that lets null through.
package net.sysaza.utilities;

public final class NwStringUtils {

	private NwStringUtils() {
	}

	public static String safeIntern(String value) {
		return value == null ? null : value.intern();
	}
}
