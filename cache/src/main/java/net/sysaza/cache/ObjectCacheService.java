/*
 * Entry point to the cache layer. One implementation, found through ServiceLoader, is exposed by
 * getService. Callers use it to attach to or create typed caches from an ObjectCacheConfig,
 * invalidate entries at several scopes, register invalidation listeners, report table changes and
 * track cache access.
 */
package net.sysaza.cache;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class ObjectCacheService {
	/**
	 * Resolved once, during class initialization. With several providers the first one found is
	 * used; with none, the thrown NoSuchElementException makes class initialization fail, so any
	 * later use of this class errors too.
	 */
	private static final ObjectCacheService service =
			ServiceLoader.load(ObjectCacheService.class)
					.findFirst()
					.orElseThrow(() -> new NoSuchElementException("No CacheService implementation found!"));

	public enum TableOperationType {
		INSERT,
		UPDATE,
		DELETE
	}

	/**
	 * Returns the same instance on every call.
	 */
	public static @NonNull ObjectCacheService getService() {
		return service;
	}

	public abstract <T> @NonNull ObjectCache<T> attachOrCreateCache(@NonNull NwBasicContext ctxt, @NonNull ObjectCacheConfig<T> config);

	public abstract <T> @NonNull ObjectCache<T> attachOrCreateCache(@NonNull BdmType bdmType, @NonNull ObjectCacheConfig<T> config);

	public abstract <T> @NonNull ObjectCache<T> attachToExistingCache(@NonNull String name, @NonNull Class<?> type);

	public abstract void invalidateAll(@NonNull NwBasicContext ctxt);

	public abstract void invalidateAllByTenant(@NonNull NwBasicContext ctxt, @NonNull String tenantId);

	public abstract void invalidateAllByZone(@NonNull NwBasicContext ctxt, @NonNull String zoneId);

	public abstract void invalidateAllByTenantAndZone(@NonNull String tenantId, @NonNull String zoneId);

	public abstract void invalidateAllInTableByTenantAndZone(@NonNull String tableName, @NonNull String tenantId, @NonNull String zoneId);

	public abstract void invalidateAllByServer(@NonNull NwBasicContext ctxt, @NonNull String servName);

	public abstract <T> void registerCacheListener(@NonNull String name, @NonNull ObjectCacheListener<T> listener);

	public abstract void notifyTableOperation(@NonNull NwBasicContext ctxt, TableOperationType operation, @NonNull BdmType bdmType, @NonNull String tableName, @NonNull List<String> keyMap, @NonNull Document doc);

	public abstract void startCacheTracking();

	public abstract void stopCacheTracking();

	public abstract CacheAccessTracker getCacheAccessTracker();

}
