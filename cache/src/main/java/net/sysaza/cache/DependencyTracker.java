/*
 * Records cache keys by cache name and type, and returns them as dependent keys.
 */
package net.sysaza.cache;

import java.util.List;

public interface DependencyTracker {

	void registerDependency(String cacheName, ObjectCacheKey key, Class<?> type);

	List<ObjectCacheKey> getDependentKeys();

}
