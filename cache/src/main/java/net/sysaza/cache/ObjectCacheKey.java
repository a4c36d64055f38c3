/*
 * Identifies a cached object by database key and tenant, with an optional lifecycle and optional
 * named key fields, both of which may be null.
 */
package net.sysaza.cache;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface ObjectCacheKey {

	@NonNull String getDbKey();

	@NonNull String getTenantId();

	@Nullable String getLifecycle();

	@Nullable Map<String, String> getMultiKeys();
}
