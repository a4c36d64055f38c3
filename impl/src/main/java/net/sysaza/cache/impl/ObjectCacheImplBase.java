/*
 * Holds named objects of one type in a size-bounded, non-expiring cache2k store, and loads missing
 * ones through ObjectCacheLoader. Every lookup first turns the caller's context into an NwContext,
 * then builds an ObjectCacheKeyImpl with CacheUtils. Lookups driven by the context go through
 * findObjectSparse, which can try further sparse keys; lookups given an explicit lifecycle and
 * tenant go through findObject, which uses only that exact key. The get methods wrap the find
 * methods and throw OBJECT_NOT_FOUND on a miss. Known misses are stored as a null-marker entry,
 * because the store refuses null values. Invalidation removes matching local keys, asks
 * ObjectCacheManager to cascade to dependent caches for each removed key, and, when notifyManager
 * is true, first reports the operation to the manager to broadcast it.
 */
package net.sysaza.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.sysaza.cache.CacheAccessTracker;
import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cache.ObjectCache;
import net.sysaza.cache.ObjectCacheConfig;
import net.sysaza.cache.ObjectCacheKey;
import net.sysaza.cache.ObjectCacheListener;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.sparse.SparseContext;
import net.sysaza.metadata.sparse.SparseKey;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;
import org.cache2k.event.CacheEntryRemovedListener;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract base. The protected constructor receives the qualified store name, the table category,
 * the lifecycle flag and the config from concrete caches, and every lookup and invalidation method
 * is implemented here.
 */
abstract class ObjectCacheImplBase<T> implements ObjectCache<T> {

    /**
     * Each entry is either an ObjectCacheEntryValue holding the object or the shared null marker
     * recording that the store had no data for that key. Keys carry db key, tenant, lifecycle and
     * multi-key map, so the same name can appear several times.
     */
    private final Cache<ObjectCacheKeyImpl, ObjectCacheEntry> cache2kCache;
    private final ObjectCacheConfig<T> config;
    /**
     * Passed to every key builder and to the loader; invalidateByZoneImpl and
     * invalidateByTenantAndZoneImpl also use it to derive the zone's db key.
     */
    private final BdmType tableCategory;
    /**
     * When false, keys built from the context, and the table-op key in processTableOpMessage,
     * carry no lifecycle, and a table-op message without a lifecycle is still accepted.
     */
    private final boolean useLifecycle;
    /**
     * Built with the same cache2k instance, so the loader and this class work on one store.
     */
    private final ObjectCacheLoader<T> loader;
    /**
     * Read inside the cache2k removal callback while addCacheListener may be adding. The
     * copy-on-write list lets both happen without a ConcurrentModificationException.
     */
    private final List<ObjectCacheListener<?>> listeners = new CopyOnWriteArrayList<>();

    protected ObjectCacheImplBase(@NonNull String qualifiedName, BdmType tableCategory,
            boolean useLifecycle, @NonNull ObjectCacheConfig<T> config) {
        this.config = config;
        this.tableCategory = tableCategory;
        this.useLifecycle = useLifecycle;
        // A configuration property named after the cache overrides the config's max size. For
        // example, a cache named Forms reads ObjectCache.Forms.size and falls back to getMaxSize()
        // if the property is not set.
        final long size = ConfigProperties
                .getProperty(Long.class, "ObjectCache." + config.getCacheName() + ".size", config.getMaxSize());
        // eternal(true) means entries never expire by time, so they leave only by capacity or
        // explicit removal. Stored by reference, so callers get the cached instance itself.
        // Because nulls are refused, misses must be stored as the null marker. The removed
        // listener passes each removed key to every registered ObjectCacheListener.
        this.cache2kCache = Cache2kBuilder.forUnknownTypes()
                .keyType(ObjectCacheKeyImpl.class)
                .valueType(ObjectCacheEntry.class)
                .name(qualifiedName)
                .entryCapacity(size)
                .eternal(true)
                .storeByReference(true)
                .permitNullValues(false)
                .addListener((CacheEntryRemovedListener<ObjectCacheKeyImpl, ObjectCacheEntry>) (c, entry) ->
                        this.listeners.forEach(listener -> listener.entryInvalidated(entry.getKey())))
                .build();
        this.loader = new ObjectCacheLoader<>(config, tableCategory, this.cache2kCache);
        NwServerLogger
                .debug(() -> String.format("ObjectCache created: name=%s, type=%s, size=%s", config.getCacheName(),
                        config.getCacheType(), size));
    }

    @Override
    public @NonNull String getCacheName() {
        return this.config.getCacheName();
    }

    @Override
    public @NonNull Class<T> getCachedType() {
        return this.config.getType();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // get() methods will throw if the data is not found for the given key
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public @NonNull T get(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        // find runs validateSingleKey, so a cache with more than one key fails with
        // INVALID_KEY_COUNT before any not-found check is made.
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        T result = find(ctx, name);
        if (result == null) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.OBJECT_NOT_FOUND, name);
        }
        return result;
    }

    @Override
    public KeyValuePair<T> getKvp(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        // The Kvp finders report a miss as a pair whose value is null rather than as a null pair,
        // so the test is on getValue().
        KeyValuePair<T> result = findKvp(ctx, name);
        if (result.getValue() == null) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.OBJECT_NOT_FOUND, name);
        }
        return result;
    }

    @Override
    public @NonNull T getUncached(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        // Bypasses the store entirely via loader.directFetch, so a hit here is not cached or
        // recorded as a cache hit by this method.
        T result = findUncached(ctx, name);
        if (result == null) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.OBJECT_NOT_FOUND, name);
        }
        return result;
    }

    @Override
    public KeyValuePair<T> getUncachedKvp(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        KeyValuePair<T> result = findUncachedKvp(ctx, name);
        if (result.getValue() == null) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.OBJECT_NOT_FOUND, name);
        }
        return result;
    }

    @Override
    public @NonNull T getMultiKey(@NonNull NwBasicContext ctxIn, @NonNull Map<String, String> multiKeys) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        final T result = findMultiKey(ctx, multiKeys);
        if (result == null) {
            // The whole key map is put into the exception text, because there is no single name to
            // report.
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.OBJECT_NOT_FOUND, multiKeys.toString());
        }
        return result;
    }

    @Override
    public KeyValuePair<T> getMultiKeyKvp(@NonNull NwBasicContext ctxIn, @NonNull Map<String, String> multiKeys) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        final KeyValuePair<T> result = findMultiKeyKvp(ctx, multiKeys);
        if (result.getValue() == null) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.OBJECT_NOT_FOUND, multiKeys.toString());
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // find() methods will return null if the data is not found for the given key
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public @Nullable T find(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        validateSingleKey();

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        // Tenant and, when useLifecycle is set, lifecycle come from the context, and the single
        // configured key column is mapped to name. The sparse walk then starts from that level.
        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromName(ctx, tableCategory, useLifecycle, config.getSingleKey(), name);
        return findObjectSparse(ctx, key).getValue();
    }

    @Override
    public KeyValuePair<T> findKvp(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        validateSingleKey();

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromName(ctx, tableCategory, useLifecycle, config.getSingleKey(), name);
        return findObjectSparse(ctx, key);
    }

    @Override
    public @Nullable T find(@NonNull NwBasicContext ctxIn, @NonNull String name, @NonNull String lifecycle,
            @NonNull String tenant) {
        validateSingleKey();

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        // Lifecycle and tenant are given explicitly, so the key is fixed and findObject looks at
        // it alone, with no sparse walk.
        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromNameSparse(ctx, tableCategory, lifecycle, tenant, config.getSingleKey(), name);
        return findObject(ctx, key).getValue();
    }

    @Override
    public KeyValuePair<T> findKvp(@NonNull NwBasicContext ctxIn, @NonNull String name, @NonNull String lifecycle,
            @NonNull String tenant) {
        validateSingleKey();

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromNameSparse(ctx, tableCategory, lifecycle, tenant, config.getSingleKey(), name);
        return findObject(ctx, key);
    }

    @Override
    public @Nullable T findMultiKey(@NonNull NwBasicContext ctxIn, @NonNull Map<String, String> multiKeys) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        // Unlike the single-key methods, no key-count check is made; the map is used as given.
        ObjectCacheKeyImpl key = CacheUtils.buildCacheKeyFromMultiKeys(ctx, tableCategory, useLifecycle, multiKeys);
        return findObjectSparse(ctx, key).getValue();
    }

    @Override
    public KeyValuePair<T> findMultiKeyKvp(@NonNull NwBasicContext ctxIn, @NonNull Map<String, String> multiKeys) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        ObjectCacheKeyImpl key = CacheUtils.buildCacheKeyFromMultiKeys(ctx, tableCategory, useLifecycle, multiKeys);
        return findObjectSparse(ctx, key);
    }

    @Override
    public @Nullable T findMultiKey(@NonNull NwBasicContext ctxIn, @NonNull String lifecycle, @NonNull String tenant,
            @NonNull Map<String, String> multiKeys) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        // Explicit lifecycle and tenant again select the exact-key path through findObject.
        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromMultiKeysSparse(ctx, tableCategory, lifecycle, tenant, multiKeys);
        return findObject(ctx, key).getValue();
    }

    @Override
    public KeyValuePair<T> findMultiKeyKvp(@NonNull NwBasicContext ctxIn, @NonNull String lifecycle,
            @NonNull String tenant, @NonNull Map<String, String> multiKeys) {
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromMultiKeysSparse(ctx, tableCategory, lifecycle, tenant, multiKeys);
        return findObject(ctx, key);
    }

    @Override
    public @Nullable T findUncached(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        validateSingleKey();

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromName(ctx, tableCategory, useLifecycle, config.getSingleKey(), name);
        // Passes true, like the other context-derived lookups, which use the sparse path in find.
        // The explicit lifecycle and tenant variants below pass false.
        return loader.directFetch(ctx, key, true).getValue();
    }

    @Override
    public KeyValuePair<T> findUncachedKvp(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        validateSingleKey();

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        final ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromName(ctx, tableCategory, useLifecycle, config.getSingleKey(), name);
        return loader.directFetch(ctx, key, true);
    }

    @Override
    public @Nullable T findUncached(@NonNull NwBasicContext ctxIn, @NonNull String name, @NonNull String lifecycle,
            @NonNull String tenant) {
        validateSingleKey();

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromNameSparse(ctx, tableCategory, lifecycle, tenant, config.getSingleKey(), name);
        // false matches findObject's non-sparse load for a key whose tenant and lifecycle are
        // fixed.
        return loader.directFetch(ctx, key, false).getValue();
    }

    @Override
    public KeyValuePair<T> findUncachedKvp(@NonNull NwBasicContext ctxIn, @NonNull String name, @NonNull String lifecycle,
            @NonNull String tenant) {
        validateSingleKey();

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        ObjectCacheKeyImpl key =
                CacheUtils.buildCacheKeyFromNameSparse(ctx, tableCategory, lifecycle, tenant, config.getSingleKey(), name);
        return loader.directFetch(ctx, key, false);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Helper methods
    // ----------------------------------------------------------------------------------------------------------------

    // Checks the cache first, walking further sparse keys while only null entries are found. If the key is not
    // cached at all, the call is delegated to the loader in its sparse mode.
    private KeyValuePair<T> findObjectSparse(@NonNull NwContext ctxIn, @NonNull ObjectCacheKeyImpl originalKey) {
        // Resolved again so this helper also works when handed a context that is not yet a full
        // NwContext.
        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        ObjectCacheKeyImpl key = originalKey;
        // A key never seen before, or removed since, hands the whole sparse walk to the loader,
        // with sparse set to true. The hit is recorded under the key the loader reports, which can
        // differ from originalKey when a later sparse key held the value. A null key means nothing
        // was found, so no hit is recorded.
        ObjectCacheEntry entry = this.cache2kCache.get(key);
        if (entry == null) {
            final KeyValuePair<T> loadedKvp = this.loader.load(ctx, key, true);
            if (loadedKvp.getKey() != null) {
                recordCacheHit(loadedKvp.getKey());
            }
            return loadedKvp;
        }

        // The sparse context starts from the resolved context's level. Each incrementSparse moves
        // to the next level until canIncrementFurther reports none left.
        final SparseContext sparseContext = new SparseContext(ctx);
        // If we only have a null entry (i.e. miss) in the cache, then we may go further
        while (entry.isNull() && sparseContext.canIncrementFurther()) {

            // Entering the loop means that so far nothing was found; try the next sparse key.
            final SparseKey nextSparseKey = sparseContext.incrementSparse();
            // The loader derives the next key from the current key and the new sparse level. Db
            // key and multi-keys are kept, so only the sparse parts change.
            key = this.loader.newSparseKey(key, nextSparseKey);
            entry = this.cache2kCache.get(key);
            // We've never fetched this key; get it from the datastore
            if (entry == null) {
                // A key never fetched at this level is loaded in non-sparse mode for just that
                // key. A value ends the walk at once. Otherwise the entry becomes the null marker,
                // so the loop tries the next level. For example: the first key holds the null
                // marker, the second is absent, and findObject loads a value for it, so that pair
                // is returned.
                final KeyValuePair<T> missedKVP = findObject(ctx, key);
                if (missedKVP.getValue() == null) {
                    entry = ObjectCacheEntryNull.getNullEntry();
                } else {
                    return missedKVP;
                }
            }
        }

        // If nothing found in cache, check: if this object is in the sparse cache, then we know the data does not exist.
        if (entry.isNull()) {
            // Both key and value are null for a miss, so callers cannot record or report a key
            // that does not exist.
            return new KeyValuePair<T>(null, null);
        } else {
            // The hit is recorded under the key where the value was found, which may be a later
            // sparse key rather than originalKey.
            recordCacheHit(key);
            return new KeyValuePair<>(key, ((ObjectCacheEntryValue<T>) entry).getValue());
        }
    }

    // Checks the cache first, in which case the data can be returned quickly. Otherwise, the call is delegated to the
    // loader, always in its non-sparse mode, since a full path is given.
    private KeyValuePair<T> findObject(@NonNull NwContext ctxIn, @NonNull ObjectCacheKeyImpl key) {
        final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        final KeyValuePair<T> result;
        // containsKey separates "never fetched" from "fetched and known missing", since the latter
        // is stored as the null marker. Only the former goes to the loader.
        if (!this.cache2kCache.containsKey(key)) {
            result = this.loader.load(ctx, key, false);
        } else {
            final ObjectCacheEntry entry = this.cache2kCache.get(key);
            // If the entry is removed between containsKey and get, entry is null and this branch
            // reports a miss rather than loading.
            if (entry != null && entry.isValue()) {
                result = new KeyValuePair<>(key, ((ObjectCacheEntryValue<T>) entry).getValue());
                recordCacheHit(key);
            } else {
                // Null entry in cache means that the data did not exist in the db.
                result = new KeyValuePair<>(null, null);
            }
        }
        return result;
    }

    // Single-key lookups require a cache configured with exactly one key.
    private void validateSingleKey() {
        // The size of the multi-key list is tested. A cache keyed on Name passes, while one keyed
        // on Name and Version throws INVALID_KEY_COUNT. Callers run this check before resolving
        // the context.
        if (config.getMultiKeys().size() != 1) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.INVALID_KEY_COUNT);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Invalidation methods
    // - public entry points accepting an API context
    // - overloaded helpers: invalidateImpl, invalidateByTenantImpl, etc. - if notify==true the message is a new message
    //   from the local system that needs to be broadcast.
    // - processTableOpMessage invalidates an object from a BDM table operation message.
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void invalidate(@NonNull NwBasicContext ctxIn, @NonNull String name) {
        validateSingleKey();
        // Runs after the key-count check, so a multi-key cache reports INVALID_KEY_COUNT even for
        // a null name.
        Objects.requireNonNull(name, "object name can not be null");

        NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        // Zone data from the context is used only in the broadcast message. The local removal in
        // invalidateImpl matches the name in every zone.
        invalidateImpl(name, ctx.getZoneData(), true);
    }

    @Override
    public void invalidateMultiKey(@NonNull NwBasicContext ctxIn, Map<String, String> multiKeys) {
        final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

        // No key-count check and no null check here; the map goes straight to the matching in
        // invalidateMultiKeyImpl.
        invalidateMultiKeyImpl(multiKeys, ctx.getZoneData(), true);
    }

    @Override
    public void invalidateByTenant(@NonNull NwBasicContext ctxIn, @NonNull String tenantId) {
        try {
            Objects.requireNonNull(tenantId, "tenantId can not be null");

            final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

            // Zone data is looked up for the context's zone. An NwException from that lookup or
            // from the invalidation is rethrown as FAILED_TO_INVALIDATE_CACHE.
            final CloudZones zoneData =
                    NwSystemContext.getSysCtx().getTenantData().getZoneData(ctx.getZone(), true);

            invalidateByTenantImpl(zoneData, tenantId, true);
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.FAILED_TO_INVALIDATE_CACHE);
        }
    }

    @Override
    public void invalidateByZone(@NonNull NwBasicContext ctxIn, @NonNull String zone) {
        try {
            Objects.requireNonNull(zone, "zone name can not be null");

            final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);

            final CloudZones zoneData = NwSystemContext.getSysCtx().getTenantData().getZoneData(zone, true);

            // The context's tenant only travels in the broadcast message. invalidateByZoneImpl
            // filters local keys by the zone's db key alone, so entries of all tenants in that
            // zone are removed.
            invalidateByZoneImpl(zoneData, ctx.getTenant(), true);
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.FAILED_TO_INVALIDATE_CACHE);
        }
    }

    /**
     * Takes no context and does not override an interface method; the zone is looked up by name,
     * and NwException failures become FAILED_TO_INVALIDATE_CACHE.
     */
    public void invalidateByTenantAndZone(@NonNull String tenantId, @NonNull String zone) {
        try {
            Objects.requireNonNull(tenantId, "tenantId can not be null");
            Objects.requireNonNull(zone, "zone name can not be null");

            final CloudZones zoneData = NwSystemContext.getSysCtx().getTenantData().getZoneData(zone, true);

            invalidateByTenantAndZoneImpl(zoneData, tenantId, true);
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.FAILED_TO_INVALIDATE_CACHE);
        }
    }

    // Invalidates the entire cache.
    @Override
    public void invalidateAll() {
        invalidateAllImpl(true);
    }

    // Closes the underlying cache.
    void close() {
        this.cache2kCache.close();
    }

    ObjectCacheConfig<T> getCacheConfig() {
        return this.config;
    }

    // Registered listeners hear of every entry that leaves this cache by removal.
    void addCacheListener(ObjectCacheListener<?> listener) {
        this.listeners.add(listener);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Invalidation handlers
    // ----------------------------------------------------------------------------------------------------------------

    void processTableOpMessage(CacheMessageTableOp message) {
        // A table-op message names one changed row by multi-keys, tenant, db key and, when used,
        // lifecycle. This method removes the matching entry locally without broadcasting.
        final Map<String, String> multiKeys = message.getMultiKeys();
        final String tenantId = message.getTenantId();
        final String dbKey = message.getDbKey();
        // The lifecycle is dropped when this cache does not use lifecycles, so the built key
        // carries no lifecycle in that case.
        final String lifecycle = this.useLifecycle ? message.getLifecycle() : null;

        // Without all parts of the key no single entry can be targeted, so the whole local store
        // is cleared. false keeps this received message from being broadcast again.
        if (multiKeys.isEmpty() || StringUtils.isAnyEmpty(tenantId, dbKey)
                || (this.useLifecycle && StringUtils.isEmpty(lifecycle))) {
            NwServerLogger.error(() -> "Cache TableOperation message received with missing data: " + message);
            invalidateAllImpl(false);
        } else {
            ObjectCacheKeyImpl key = new ObjectCacheKeyImpl.Builder()
                    .setMultiKeys(multiKeys)
                    .setDbKey(dbKey)
                    .setTenantId(tenantId)
                    .setLifecycle(lifecycle)
                    .build();

            NwServerLogger.trace(() -> String.format("Removing named object from cache %s, key=%s",
                    getCacheConfig().getCacheName(), key));

            // With dependent caches, the entry is removed along with tenant and lifecycle variants
            // selected by invalidateAboveKey, and the manager cascades for the given key as well.
            // Without dependents, only the exact key is removed.
            if (ObjectCacheManager.getManager()
                    .cacheHasDependencies(getCacheName(), this.config.getType())) {

                invalidateAboveKey(key);
                ObjectCacheManager.getManager()
                        .invalidateDependenciesByKey(getCacheName(), this.config.getType(), key);

            } else {
                this.cache2kCache.remove(key);
            }
        }
    }

    /**
     * The broadcast carries a one-entry map from the configured single key column to name, plus
     * the zone name, with no tenant.
     */
    void invalidateImpl(@NonNull String name, @NonNull CloudZones zoneData, boolean notifyManager) {
        if (notifyManager) {
            final Map<String, String> nameToMultiKeys = new HashMap<>();
            nameToMultiKeys.put(this.config.getSingleKey(), name);
            ObjectCacheManager.getManager().notifyCacheOperationSingle(
                    CacheMessageCacheOp.CacheOperationType.InvalidateOneByName,
                    this.config.getCacheName(), this.config.getType(), nameToMultiKeys, zoneData.getZoneName(), null);
        }

        // Every cached key is scanned, so the cost grows with the store size. A matching name is
        // removed across all tenants, lifecycles and db keys, and each removal is cascaded to
        // dependents.
        this.cache2kCache.keys().forEach(key -> {
            // The key must itself have one key, and the config check keeps a cache configured with
            // more than one key from matching anything.
            if (key.getMultiKeys().size() == 1 && this.config.getMultiKeys().size() == 1
                    && StringUtils.equals(key.getSingleKey(), name)) {
                this.cache2kCache.remove(key);
                ObjectCacheManager.getManager()
                        .invalidateDependenciesByKey(getCacheName(), this.config.getType(), key);
            }
        });
    }

    void invalidateMultiKeyImpl(@NonNull Map<String, String> multiKeys, @NonNull CloudZones zoneData, boolean notifyManager) {
        if (notifyManager) {
            ObjectCacheManager.getManager().notifyCacheOperationSingle(
                    CacheMessageCacheOp.CacheOperationType.InvalidateOneByMultiKeys,
                    this.config.getCacheName(), this.config.getType(), multiKeys, zoneData.getZoneName(), null);
        }

        this.cache2kCache.keys().forEach(key -> {
            // equalKeys compares the whole key map, so entries sharing the same map are removed
            // across all tenants, lifecycles and db keys.
            if (CacheUtils.equalKeys(key.getMultiKeys(), multiKeys)) {
                this.cache2kCache.remove(key);
                ObjectCacheManager.getManager()
                        .invalidateDependenciesByKey(getCacheName(), this.config.getType(), key);
            }
        });
    }

    void invalidateByTenantImpl(@NonNull CloudZones zoneData, @NonNull String tenantId, boolean notifyManager) {
        if (notifyManager) {
            ObjectCacheManager.getManager().notifyCacheOperationSingle(
                    CacheMessageCacheOp.CacheOperationType.InvalidateOneByTenant,
                    this.config.getCacheName(), this.config.getType(), null, zoneData.getZoneName(), tenantId);
        }

        // For a base tenant the whole zone's db key is cleared via invalidateByZoneImpl, with
        // false so no second message is sent. Other tenants are matched with their child tenants,
        // in every zone.
        if (CacheUtils.isBaseTenant(tenantId)) {
            invalidateByZoneImpl(zoneData, tenantId, false);
        } else {
            final Set<String> tenants = getChildTenants(tenantId);
            // The tenant itself is added to its children. For example, /au with child /au/q1 gives
            // {/au, /au/q1}, and keys of either tenant are removed.
            tenants.add(tenantId);

            this.cache2kCache.keys().forEach(key -> {
                if (tenants.contains(key.getTenantId())) {
                    this.cache2kCache.remove(key);
                    ObjectCacheManager.getManager()
                            .invalidateDependenciesByKey(getCacheName(), this.config.getType(), key);
                }
            });
        }
    }

    void invalidateByZoneImpl(@NonNull CloudZones zoneData, @NonNull String tenant, boolean notifyManager) {
        if (notifyManager) {
            ObjectCacheManager.getManager().notifyCacheOperationSingle(
                    CacheMessageCacheOp.CacheOperationType.InvalidateOneByZone,
                    this.config.getCacheName(), this.config.getType(), null, zoneData.getZoneName(), tenant);
        }

        // Invalidate every entry stored under the zone's database key
        // TODO: do we need to filter by lifecycle too?
        final String dbKey = CacheUtils.getDbKey(zoneData, this.tableCategory);
        this.cache2kCache.keys().forEach(key -> {
            if (key.getDbKey().equals(dbKey)) {
                this.cache2kCache.remove(key);
                ObjectCacheManager.getManager()
                        .invalidateDependenciesByKey(getCacheName(), this.config.getType(), key);
            }
        });
    }

    void invalidateByTenantAndZoneImpl(@NonNull CloudZones zoneData, @NonNull String tenant, boolean notifyManager) {
        if (notifyManager) {
            ObjectCacheManager.getManager().notifyCacheOperationSingle(
                    CacheMessageCacheOp.CacheOperationType.InvalidateOneByTenantAndZone,
                    this.config.getCacheName(), this.config.getType(), null, zoneData.getZoneName(), tenant);
        }

        if (CacheUtils.isBaseTenant(tenant)) {
            invalidateByZoneImpl(zoneData, tenant, false);
        } else {
            // Both conditions must hold: the zone's db key, and a tenant that is the given one or
            // one of its children.
            final String dbKey = CacheUtils.getDbKey(zoneData, this.tableCategory);
            final Set<String> tenants = getChildTenants(tenant);
            tenants.add(tenant);
            this.cache2kCache.keys().forEach(key -> {
                if (key.getDbKey().equals(dbKey) && tenants.contains(key.getTenantId())) {
                    this.cache2kCache.remove(key);
                    ObjectCacheManager.getManager()
                            .invalidateDependenciesByKey(getCacheName(), this.config.getType(), key);
                }
            });
        }
    }

    void invalidateByTableInTenantAndZoneImpl(@NonNull CloudZones zoneData, @NonNull String table, @NonNull String tenant, boolean notifyManager) {
        // Does nothing unless this cache's configured table equals table. Only then does it clear
        // the tenant and zone, passing notifyManager through.
        if (StringUtils.equals(this.config.getTableName(), table)) {
            invalidateByTenantAndZoneImpl(zoneData, tenant, notifyManager);
        }
    }

    // invalidate all (local + optionally notify manager)
    void invalidateAllImpl(boolean notifyManager) {
        if (notifyManager) {
            ObjectCacheManager.getManager().notifyCacheOperationSingle(
                    CacheMessageCacheOp.CacheOperationType.InvalidateOne,
                    this.config.getCacheName(), this.config.getType(), null, null, null);
        }

        // The keys are copied before removeAll empties the store, so each one can still be passed
        // to the dependency cascade afterwards.
        final List<ObjectCacheKeyImpl> keys = new ArrayList<>(this.cache2kCache.keys());
        this.cache2kCache.removeAll();
        keys.forEach(k -> ObjectCacheManager.getManager()
                .invalidateDependenciesByKey(getCacheName(), this.config.getType(), k));
    }

    void invalidateAboveKey(ObjectCacheKeyImpl key) {
        // A tenant of "_base" leaves the tenant filter null, which matches every tenant. Any other
        // tenant matches itself and its child tenants.
        final Set<String> tenantFilter =
                StringUtils.equals(key.getTenantId(), "_base") ? null : new HashSet<>(Set.of(key.getTenantId()));
        if (tenantFilter != null) {
            getChildTenants(key.getTenantId()).forEach(tenantFilter::add);
        }

        // A lifecycle of "base" or null leaves the lifecycle filter null, which matches all
        // lifecycles. Otherwise only that exact lifecycle matches. For example, tenant /au with
        // lifecycle publish removes entries with the same db key and multi-keys for /au or its
        // children, in publish only.
        final Set<String> lifecycleFilter =
                !StringUtils.equals(key.getLifecycle(), "base") && key.getLifecycle() != null ? Set.of(key.getLifecycle()) : null;

        this.cache2kCache.keys().forEach(cacheKey -> {
            if (StringUtils.equals(cacheKey.getDbKey(), key.getDbKey()) &&
                    CacheUtils.equalKeys(cacheKey.getMultiKeys(), key.getMultiKeys()) &&
                    isAtOrAbove(cacheKey, tenantFilter, lifecycleFilter)) {
                this.cache2kCache.remove(cacheKey);
                ObjectCacheManager.getManager()
                        .invalidateDependenciesByKey(getCacheName(), this.config.getType(), cacheKey);
            }
        });
    }

    // Example:
    // dependentKey: tenantId=/au, lifecycle=process
    // key: tenantId=/au/q1, lifecycle=publish
    void invalidateAboveDependentKey(ObjectCacheKeyImpl key, ObjectCacheKeyImpl dependentKey) {
        // Db key and multi-keys to match come from key, while the filters come from dependentKey.
        // A "_base" tenant on either side drops the tenant filter. In the example above, the
        // tenant filter is /au plus its children.
        final Set<String> tenantFilter = (StringUtils.equals(dependentKey.getTenantId(), "_base")
                || StringUtils.equals(key.getTenantId(), "_base")) ? null : new HashSet<>(Set.of(dependentKey.getTenantId()));
        if (tenantFilter != null) {
            getChildTenants(dependentKey.getTenantId()).forEach(tenantFilter::add);
        }

        // Both lifecycles must be non-null and not "base" for a filter to apply; then only
        // dependentKey's lifecycle matches. In the example that is process, so cached /au/q1
        // entries in publish stay.
        final Set<String> lifecycleFilter = (
                dependentKey.getLifecycle() != null &&
                        key.getLifecycle() != null &&
                        !StringUtils.equals(dependentKey.getLifecycle(), "base") &&
                        !StringUtils.equals(key.getLifecycle(), "base")
        ) ?
                Set.of(dependentKey.getLifecycle()) : null;

        this.cache2kCache.keys().forEach(cacheKey -> {
            if (StringUtils.equals(cacheKey.getDbKey(), key.getDbKey()) &&
                    CacheUtils.equalKeys(cacheKey.getMultiKeys(), key.getMultiKeys()) &&
                    isAtOrAbove(cacheKey, tenantFilter, lifecycleFilter)) {
                this.cache2kCache.remove(cacheKey);

                ObjectCacheManager.getManager()
                        .invalidateDependenciesByKey(getCacheName(), this.config.getType(), cacheKey);
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------------------
    // private helpers
    // ----------------------------------------------------------------------------------------------------------------

    private static Set<String> getChildTenants(String tenantId) {

        //TODO: should we really use fixed columns here?
        return CloudTenants.getChildTenants(tenantId)
                .stream()
                .map(doc -> doc.getString("TenantId"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * A null filter places no limit on that field. A key passes only when both the tenant and the
     * lifecycle pass.
     */
    private static boolean isAtOrAbove(ObjectCacheKeyImpl key, Set<String> tenantFilter, Set<String> lifecycleFilter) {
        return (tenantFilter == null || tenantFilter.contains(key.getTenantId())) &&
                (lifecycleFilter == null || lifecycleFilter.contains(key.getLifecycle()));
    }

    private void recordCacheHit(ObjectCacheKey key) {
        // Hits are recorded only when the service has a tracker. The tracker is cast to
        // CacheAccessTrackerImpl so this cache and the key can be passed to recordHit.
        final CacheAccessTracker tracker = ObjectCacheService.getService().getCacheAccessTracker();
        if (tracker != null) {
            ((CacheAccessTrackerImpl) tracker).recordHit(this, key);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Package private helpers
    // ----------------------------------------------------------------------------------------------------------------

    int size() {
        // Counts through the map view, so null-marker entries for known misses are included.
        return this.cache2kCache.asMap().size();
    }

    boolean containsKey(@NonNull ObjectCacheKey key) {
        // The key is converted with toImpl before the lookup. A key holding the null marker counts
        // as contained, just as in findObject.
        return this.cache2kCache.containsKey(ObjectCacheKeyImpl.toImpl(key));
    }
}
