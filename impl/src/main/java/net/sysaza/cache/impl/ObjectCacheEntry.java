package net.sysaza.cache.impl;

/**
 * This interface represents an entry in an Object Cache.
 *
 * This is the base interface for ObjectCacheEntryNull, which implements the Null
 * Object Pattern, and for ObjectCacheEntryValue.
 *
 */
interface ObjectCacheEntry {

    /**
     * Indicates whether this is a Null Object.
     *
     * @return true if null object, false otherwise.
     */
    boolean isNull();

    /**
     * Indicates whether this Objects wrapps a value.
     *
     * @return true if value, false otherwise.
     */
    boolean isValue();
}
