/*
 * Callback told the key of each invalidated cache entry.
 */
package net.sysaza.cache;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ObjectCacheListener<T> {

	void entryInvalidated(@NonNull ObjectCacheKey key);
}
