/*
 * Reports which caches, by name and type, were hit and which keys were hit in each.
 */
package net.sysaza.cache;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface CacheAccessTracker {

	@NonNull Set<HitCache> getHitCaches();

	@NonNull Set<ObjectCacheKey> getHitKeys(HitCache hitCache);

	record HitCache(String name, Class<?> type) {
	}

}
