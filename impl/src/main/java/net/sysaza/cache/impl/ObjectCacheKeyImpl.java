/*
 * Builds and compares the keys of an object cache: one or more name/value pairs scoped by a
 * database key, a tenant and an optional lifecycle. Keys are made through the nested Builder,
 * whose build checks the required parts before the constructor interns the strings. toImpl turns
 * any other ObjectCacheKey into this type through the same Builder, and toString renders the
 * annotated fields as JSON.
 */
package net.sysaza.cache.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cache.ObjectCacheKey;
import net.sysaza.utilities.NwStringUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents the key in an entry of an Object Cache.
 *
 * The key is made of one or more String name/value pairs, and is namespaced by the database key,
 * the tenant and, optionally, the lifecycle. A null lifecycle leaves the lifecycle out of the key.
 */
@NwDataEnabled
public class ObjectCacheKeyImpl implements ObjectCacheKey, Serializable {
    
    /**
     * Stored as the builder's map itself, not a copy, so changing that map after build alters this
     * key's hash and equality.
     */
    @NwDataField(key="multiKeys")
    private final Map<String,String> multiKeys;

    @NwDataField(key="dbKey")
    private final String dbKey;  //Intent to use intern on this string

    @NwDataField(key="tenantId")
    private final String tenantId;  //Intent to use intern on this string

    @NwDataField(key="lifecycle")
    private final String lifecycle;  //Intent to use intern on this string

    /**
     * A missing map, database key or tenant fails with a NullPointerException, while the lifecycle
     * may stay null; interning lets equal strings share one instance across keys.
     */
    ObjectCacheKeyImpl(Builder builder) {
        
        Objects.requireNonNull(builder.multiKeys, "multiKeys cannot be null");
        multiKeys = builder.multiKeys;

        Objects.requireNonNull(builder.dbKey, "dbKey cannot be null");
        dbKey = builder.dbKey.intern();

        Objects.requireNonNull(builder.tenantId, "tenant cannot be null");
        tenantId = builder.tenantId.intern();

        lifecycle = NwStringUtils.safeIntern(builder.lifecycle);
    }

    public boolean isSingleKey() {
        return multiKeys.size() == 1;
    }

    /**
     * Returns whichever value the map's iterator yields first, so it is only meaningful when
     * isSingleKey is true; an empty map makes next throw NoSuchElementException.
     */
    public @NonNull String getSingleKey() {
        return multiKeys.values().iterator().next();
    }

    /*
     *(non-Javadoc)
     * @see net.sysaza.cache.ObjectCacheKey#getMultiKeys()
     */
    @Override
    public @NonNull Map<String,String> getMultiKeys() {
        return multiKeys;
    }

    /*
     *(non-Javadoc)
     * @see net.sysaza.cache.ObjectCacheKey#getDbKey()
     */
    @Override
    public @NonNull String getDbKey() {
        return dbKey;
    }

    /*
     *(non-Javadoc)
     * @see net.sysaza.cache.ObjectCacheKey#getTenantId()
     */
    @Override
    public @NonNull String getTenantId() {
        return tenantId;
    }

    /*
     *(non-Javadoc)
     * @see net.sysaza.cache.ObjectCacheKey#getLifecycle()
     */
    @Override
    public @Nullable String getLifecycle() {
        return lifecycle;
    }
    
    @Override
    public boolean equals(Object other) {
        
        if (this == other) {
            return true;
        }
        
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        
        ObjectCacheKeyImpl key = (ObjectCacheKeyImpl) other;
        
        // Equal when tenant, database key and lifecycle match, two null lifecycles counting as a
        // match, and every name/value pair of this key is found with an equal value in the other
        // key's map.
        return new EqualsBuilder().append(tenantId, key.tenantId)
                                  .append(dbKey, key.dbKey)
                                  .append(lifecycle, key.lifecycle)
                                  .isEquals() 
                && CacheUtils.equalKeys(multiKeys, key.multiKeys);
    }
    
    @Override
    public int hashCode() {
        // A null lifecycle is left out of the hash, so such a key hashes only its database key,
        // tenant and map.
        if (lifecycle != null) {
            return Objects.hash(dbKey, tenantId, lifecycle, multiKeys);
        }
        return Objects.hash(dbKey, tenantId, multiKeys);
    }
    
    @Override
    public String toString() {
        // A conversion failure yields the exception's text instead of propagating out of toString.
        try{
            return NwDataUtils.objectToDocument(this).toJson();
        }catch (NwSysDataUtilsException e) {
            return e.toString();
        }
    }

    /**
     * Returns the same instance when it already has this type; otherwise build throws if the
     * source gives a null map, database key or tenant.
     */
    static ObjectCacheKeyImpl toImpl(ObjectCacheKey key) {
     
        if (key instanceof ObjectCacheKeyImpl)
            return (ObjectCacheKeyImpl) key;
        
        return new Builder().setTenantId(key.getTenantId())
                            .setLifecycle(key.getLifecycle())
                            .setDbKey(key.getDbKey())
                            .setMultiKeys(key.getMultiKeys())
                            .build();
    }
    
    
    
    static public class Builder {

        private Map<String,String> multiKeys;
        private String dbKey;
        private String tenantId;
        private String lifecycle;

        public Builder() {
        }

        /**
         * Shares the source key's map rather than copying it.
         */
        public Builder copyFieldsFromKey(ObjectCacheKey key){

            this.multiKeys = key.getMultiKeys();
            this.dbKey = key.getDbKey();
            this.tenantId = key.getTenantId();
            this.lifecycle = key.getLifecycle();

            return this;
        }

        public Builder setMultiKeys(Map<String, String> multiKeys) {
            this.multiKeys = multiKeys;
            return this;
        }

        /**
         * Replaces any map set before with a new one-entry HashMap; whichever of this and
         * setMultiKeys is called last wins.
         */
        public Builder setSingleKey(String fieldName, String singleKey) {
            multiKeys = new HashMap<>();
            multiKeys.put(fieldName, singleKey);
            return this;
        }

        public Builder setDbKey(String dbKey) {
            this.dbKey = dbKey;
            return this;
        }

        public Builder setTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder setLifecycle(String lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        public ObjectCacheKeyImpl build() {

            // Only the lifecycle is optional; a missing map, database key or tenant fails here
            // with an empty message before the constructor checks again.
            Objects.requireNonNull(multiKeys, "");
            Objects.requireNonNull(dbKey, "");
            Objects.requireNonNull(tenantId, "");

            return new ObjectCacheKeyImpl(this);
        }
    }

}
