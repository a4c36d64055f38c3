package net.sysaza.cache.impl;

/**
 * Represents an entry in an Object Cache that wraps a value.
 *
 */
class ObjectCacheEntryValue<T> implements ObjectCacheEntry {
    private final T value;

    /**
     * The value is stored as given. It may itself be null, and isValue still returns true.
     */
    ObjectCacheEntryValue(T value) {
        this.value = value;
    }

    T getValue() {
        return value;
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public boolean isValue() {
        return true;
    }

}
