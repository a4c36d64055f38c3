/*
 * Declares a named cache of objects of type T whose lookups take a context plus either a single
 * name or a map of keys, with overloads that add lifecycle and tenant. Each lookup comes in a
 * plain form that returns the value and a Kvp form that wraps the value with its ObjectCacheKey in
 * KeyValuePair. Uncached variants sit beside the cached ones. Invalidation can target one name, a
 * key map, a tenant, a zone, a tenant and zone together, or everything.
 */
package net.sysaza.cache;

import java.util.Map;

import net.sysaza.context.NwBasicContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface ObjectCache<T> {
	public @NonNull String getCacheName();

	/**
	 * Generics erase T at runtime, so this Class object is the only way callers can check or cast
	 * to the cached type.
	 */
	public @NonNull Class<T> getCachedType();

	/**
	 * get variants are declared non-null, while the find variants below may return null.
	 */
	public @NonNull T get(@NonNull NwBasicContext ctxt, @NonNull String name);

	public @NonNull KeyValuePair<T> getKvp(@NonNull NwBasicContext ctxt, @NonNull String name);

	public @NonNull T getUncached(@NonNull NwBasicContext ctxt, @NonNull String name);

	public @NonNull KeyValuePair<T> getUncachedKvp(@NonNull NwBasicContext ctxt, @NonNull String name);

	/**
	 * Takes a map from key name to key value in place of the single name used by get.
	 */
	public @NonNull T getMultiKey(@NonNull NwBasicContext ctxt, @NonNull Map<String, String> keys);

	public @NonNull KeyValuePair<T> getMultiKeyKvp(@NonNull NwBasicContext ctxt, @NonNull Map<String, String> keys);
	
	public @Nullable T find(@NonNull NwBasicContext ctxt, @NonNull String name);

	/**
	 * The pair itself is declared non-null even where the matching find returns null.
	 */
	public @NonNull KeyValuePair<T> findKvp(@NonNull NwBasicContext ctxt, @NonNull String name);
	
	/**
	 * Overload that takes an explicit lifecycle and tenant in addition to the context (which gives the zone).
	 */
	public @Nullable T find(@NonNull NwBasicContext ctxt, @NonNull String name, @NonNull String lifecycle, @NonNull String tenant);

	public @NonNull KeyValuePair<T> findKvp(@NonNull NwBasicContext ctxt, @NonNull String name, @NonNull String lifecycle, @NonNull String tenant);
	
	public @Nullable T findMultiKey(@NonNull NwBasicContext ctxt, @NonNull Map<String, String> keys);

	public @NonNull KeyValuePair<T> findMultiKeyKvp(@NonNull NwBasicContext ctxt, @NonNull Map<String, String> keys);
	
	public @Nullable T findMultiKey(@NonNull NwBasicContext ctxt, @NonNull String lifecycle, @NonNull String tenant, @NonNull Map<String, String> keys);

	public @NonNull KeyValuePair<T> findMultiKeyKvp(@NonNull NwBasicContext ctxt, @NonNull String lifecycle, @NonNull String tenant, @NonNull Map<String, String> keys);
	
	public @Nullable T findUncached(@NonNull NwBasicContext ctxt, @NonNull String name);

	public @NonNull KeyValuePair<T> findUncachedKvp(@NonNull NwBasicContext ctxt, @NonNull String name);	

	public @Nullable T findUncached(@NonNull NwBasicContext ctxt, @NonNull String name, @NonNull String lifecycle, @NonNull String tenant);

	public @NonNull KeyValuePair<T> findUncachedKvp(@NonNull NwBasicContext ctxt, @NonNull String name, @NonNull String lifecycle, @NonNull String tenant);	
	
	public void invalidate(@NonNull NwBasicContext ctxt, @NonNull String name);

	/**
	 * Unlike the lookup methods, keyMap has no non-null annotation here, and neither do tenantId
	 * and zoneId in the two methods below.
	 */
	public void invalidateMultiKey(@NonNull NwBasicContext ctxt, Map<String, String> keyMap);

	public void invalidateByTenant(@NonNull NwBasicContext ctxt, String tenantId);

	public void invalidateByZone(@NonNull NwBasicContext ctxt, String zoneId);
	
	/**
	 * This is the only invalidation method that takes no context.
	 */
	public void invalidateByTenantAndZone(@NonNull String tenantId, @NonNull String zoneId);

	public void invalidateAll();

	/**
	 * Both fields are final and neither is null-checked.
	 */
	public final class KeyValuePair<T> {
		/**
		 * These fields are package-private, so code in net.sysaza.cache can read them without the
		 * getters.
		 */
		final ObjectCacheKey key;
		/**
		 * Nothing here rejects a null value, so a non-null pair can still carry an empty lookup
		 * result.
		 */
		final T value;

		public KeyValuePair(ObjectCacheKey key, T value) {
			this.key = key;
			this.value = value;
		}

		public ObjectCacheKey getKey(){
			return this.key;
		}

		public T getValue(){
			return this.value;
		}
	}
}
