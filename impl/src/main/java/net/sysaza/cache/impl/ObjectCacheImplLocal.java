package net.sysaza.cache.impl;

import net.sysaza.cache.ObjectCacheConfig;
import net.sysaza.dataaccess.BdmType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a local Cache used to hold a specific type of Objects (tenants, applications,
 * any database object, etc).
 *
 * @param <T> The type of object being cached.
 */
class ObjectCacheImplLocal<T> extends ObjectCacheImplBase<T> {

    /**
     * Adds no behaviour of its own. Everything comes from ObjectCacheImplBase with the same
     * arguments.
     */
    protected ObjectCacheImplLocal(@NonNull String fullyQualifiedName, BdmType tableCategory,
                                   boolean useLifecycle, @NonNull ObjectCacheConfig<T> config) {
        super(fullyQualifiedName, tableCategory, useLifecycle, config);
    }

}
