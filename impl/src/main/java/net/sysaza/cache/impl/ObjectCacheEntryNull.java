/*
 * Holds the one shared cache entry that stands for an absent value: the private constructor allows
 * only INSTANCE, handed out by getNullEntry, which answers isNull true.
 */
package net.sysaza.cache.impl;

/**
 * Represents a Null Object in a Cache.
 *
 */
class ObjectCacheEntryNull implements ObjectCacheEntry {

    private static final ObjectCacheEntryNull INSTANCE = new ObjectCacheEntryNull();

    private ObjectCacheEntryNull() {
    }

    public static ObjectCacheEntryNull getNullEntry() {
        return INSTANCE;
    }

    @Override
    public boolean isNull() {
        return true;
    }

    @Override
    public boolean isValue() {
        return false;
    }
}
