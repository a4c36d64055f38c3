// Stand-in for the platform's ConfigProperties: settings read from Java system properties.
package net.sysaza.utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ConfigProperties {

	private ConfigProperties() {
	}

	public static String getDistCachePath() {
		return System.getProperty("DistCachePath");
	}

	public static boolean getIsTest() {
		return Boolean.parseBoolean(System.getProperty("IsTest"));
	}

	public static String getTestId() {
		return System.getProperty("TestId");
	}

	public static String getServerId() {
		String serverId = System.getProperty("ServerId");
		if (serverId != null) {
			return serverId;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static <T> T getProperty(Class<T> type, String name, T dflt) {
		String value = System.getProperty(name);
		if (value == null) {
			return dflt;
		}
		if (type == Long.class) {
			return type.cast(Long.valueOf(value.trim()));
		} else if (type == Integer.class) {
			return type.cast(Integer.valueOf(value.trim()));
		} else if (type == Boolean.class) {
			return type.cast(Boolean.valueOf(value.trim()));
		} else if (type == String.class) {
			return type.cast(value);
		}
		return dflt;
	}
}
