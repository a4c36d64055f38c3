// Stand-in for the platform's ErrorCodeBase: an error code with its bundle key, severity and bundle name.
package net.sysaza.utilities.exceptions;

public interface ErrorCodeBase {

	String getResourceBundleKey();

	ErrorLogSeverity getErrorLogSeverity();

	String getErrorType();
}
