/*
 * Runtime exception for cache failures. It carries one of the nested ErrorCode constants plus
 * optional message parameters, and passes both, with an optional cause, straight to
 * NwRuntimeException.
 */
package net.sysaza.cache;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwCacheRuntimeException extends NwRuntimeException {

	/**
	 * Shared by every ErrorCode constant, so all cache errors log at INFO whatever their code.
	 */
	protected static final ErrorLogSeverity ERROR_LOG_SEVERITY = ErrorLogSeverity.INFO;

	public enum ErrorCode implements ErrorCodeBase {
		/**
		 * Each constant's string is returned as its resource-bundle key, so the strings identify
		 * the message for each code.
		 */
		OBJECT_NOT_FOUND("CACHE-00001"),
		REDIS_CONNECT_FAILED("CACHE-00002"),
		CACHE_MSG_SEND_FAILED("CACHE-00003"),
		FAILED_TO_INVALIDATE_CACHE("CACHE-00004"),
		CACHING_NOT_SUPPORTED("CACHE-00005"),
		FAILED_TO_GET_HOST_NAME("CACHE-00006"),
		EMPTY_KEY_FIELDS("CACHE-00007"),
		UNSUPPORTED_CACHE_TYPE("CACHE-00008"),
		UNKNOWN_CACHE_TYPE("CACHE-00009"),
		INVALID_KEY_COUNT("CACHE-00010"),
		CACHE_LOAD_ERROR("CACHE-00011"),
		CACHE_CREATE_ERROR("CACHE-00012"),
		UNKNOWN_CACHE_NAME("CACHE-00013"),
		UNABLE_TO_VERIFY_TENANT("CACHE-00014");

		private final String value;

		ErrorCode(@NonNull String value) {
			this.value = value;
		}

		@Override
		public @NonNull String getResourceBundleKey() {
			return this.value;
		}

		@Override
		public @NonNull ErrorLogSeverity getErrorLogSeverity() {
			return ERROR_LOG_SEVERITY;
		}

		@Override
		public @NonNull String getErrorType() {
			// getDeclaringClass() on a constant gives ErrorCode, whose declaring class is
			// NwCacheRuntimeException, so every code reports the type "nwcacheruntimeexception";
			// if ErrorCode were moved to top level, the second call would return null and this
			// would throw NullPointerException.
			return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
		}
	}

	public NwCacheRuntimeException(final @NonNull ErrorCodeBase errorCode, final @Nullable String... params) {
		super(errorCode, params);
	}

	/**
	 * Keeps the underlying cause; the extra true is handed to NwRuntimeException unchanged.
	 */
	public NwCacheRuntimeException(final @NonNull Throwable cause, final @NonNull ErrorCodeBase errorCode, final @Nullable String... params) {
		super(cause, true, errorCode, params);
	}
}
