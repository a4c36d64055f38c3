/*
 * Serves as a front for the shared ObjectCacheManager singleton, passing cache lookup, creation,
 * invalidation, listener registration and table-change notices on to it. Where the manager needs a
 * full NwContext, the caller's basic context is resolved into one first. The three attach methods
 * are synchronized, so for calls through this service the check for an existing cache and its
 * creation happen as one step. Per-thread cache access tracking lives in a ThreadLocal that
 * callers start and stop around their work. As a lifecycle listener, the service also gets the
 * manager built during server startup.
 */
package net.sysaza.cache.impl;

import java.util.List;

import net.sysaza.cache.CacheAccessTracker;
import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cache.ObjectCache;
import net.sysaza.cache.ObjectCacheConfig;
import net.sysaza.cache.ObjectCacheListener;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.lifecycle.ServerLifecycleListener;
import net.sysaza.server.lifecycle.ServerLifecycleState;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ObjectCacheServiceImpl extends ObjectCacheService implements ServerLifecycleListener {

    /**
     * Each thread sees its own tracker, which stays null until startCacheTracking runs on that
     * thread and becomes null again after stopCacheTracking.
     */
    private final ThreadLocal<CacheAccessTrackerImpl> cacheAccessTracker = new ThreadLocal<>();

    public synchronized <T> @NonNull ObjectCache<T> attachOrCreateCache(
            @NonNull final NwBasicContext ctxIn, @NonNull final ObjectCacheConfig<T> config) {
        // The lookup is keyed by both the cache name and the configured type. The cast is
        // unchecked for T, so an existing cache is returned without its element type being
        // compared to this config.
        ObjectCacheImplBase<T> cache = (ObjectCacheImplBase<T>) ObjectCacheManager.getManager()
            .getCache(config.getCacheName(), config.getType());
        if (cache == null) {
            // The context is resolved only when a new cache must be made, so attaching to an
            // existing cache skips resolution entirely.
            final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);
            cache = ObjectCacheManager.getManager().createCache(ctx, config);
        }
        return cache;
    }

    public synchronized <T> @NonNull ObjectCache<T> attachOrCreateCache(
            @NonNull final BdmType bdmType
            , @NonNull final ObjectCacheConfig<T> config) {
        ObjectCacheImplBase<T> cache = (ObjectCacheImplBase<T>) ObjectCacheManager.getManager()
                .getCache(config.getCacheName(), config.getType());
        if (cache == null) {
            // This overload creates the cache from the BdmType instead of from a caller context,
            // so no context resolution takes place.
            cache = ObjectCacheManager.getManager().createCache(bdmType, config);
        }
        return cache;
    }

    public synchronized <T> ObjectCache<T> attachToExistingCache(
            @NonNull final String cacheName, @NonNull final Class<?> type) {
        final ObjectCacheImplBase<T> cache = (ObjectCacheImplBase<T>) ObjectCacheManager.getManager()
                .getCache(cacheName, type);
        // Unlike the attachOrCreate methods, this one never creates a cache. An unknown name and
        // type pair fails with UNKNOWN_CACHE_NAME, carrying the cache name as its only argument.
        if (cache == null) {
            throw new NwCacheRuntimeException(
                NwCacheRuntimeException.ErrorCode.UNKNOWN_CACHE_NAME, new String[] { cacheName });
        }
        return cache;
    }
    
    public void invalidateAll(@NonNull final NwBasicContext ctxIn) {
        final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);
        ObjectCacheManager.getManager().invalidateAll(ctx);
    }

    public void invalidateAllByTenant(@NonNull final NwBasicContext ctxIn
            , @NonNull final String tenantId) {
        final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);
        ObjectCacheManager.getManager().invalidateAllByTenant(ctx, tenantId);
    }

    public void invalidateAllByZone(@NonNull final NwBasicContext ctxIn
            , @NonNull final String zone) {
        final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);
        ObjectCacheManager.getManager().invalidateAllByZone(ctx, zone);
    }
    
    /**
     * This method and the next take no context and pass their identifiers straight through to the
     * manager.
     */
    public void invalidateAllByTenantAndZone(@NonNull String tenantId, @NonNull String zone) {
        ObjectCacheManager.getManager().invalidateAllByTenantAndZone(tenantId, zone);
    }
    
    public void invalidateAllInTableByTenantAndZone(@NonNull String table, @NonNull String tenantId
            , @NonNull String zone) {
        ObjectCacheManager.getManager().invalidateAllInTableByTenantAndZone(table, tenantId, zone);
    }
    
    public void invalidateAllByServer(@NonNull final NwBasicContext ctxIn
        , @NonNull final String server) {
        final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);
        ObjectCacheManager.getManager().invalidateAllByServer(ctx, server);
    }
    
    /**
     * This method is not synchronized, and the listener is registered by cache name alone, with no
     * type.
     */
    public <T> void registerCacheListener(@NonNull final String cacheName
        , @NonNull final ObjectCacheListener<T> listener) {
        ObjectCacheManager.getManager().registerCacheListener(cacheName, listener);
    }
    
    public void notifyTableOperation(@NonNull final NwBasicContext ctxIn
            , final TableOperationType opType
            , @NonNull final BdmType tableCategory
            ,  @NonNull final String tableName
            , @NonNull final List<String> keyFields
            , @NonNull final Document record) {
        // The key fields and the record reach the manager unchanged, so any copying or validation
        // is left to it.
        final NwContext ctx = CacheContextResolver.resolveContext(ctxIn);
        ObjectCacheManager.getManager().notifyTableOperation(
                ctx, opType, tableCategory, tableName, keyFields, record);
    }

    public void startCacheTracking() {
        // Calling this again on the same thread replaces the current tracker, and the accesses it
        // had recorded are lost.
        this.cacheAccessTracker.set(new CacheAccessTrackerImpl());
    }

    public void stopCacheTracking() {
        // Each thread that started tracking should call this, so that a reused pooled thread does
        // not carry an old tracker into later work.
        this.cacheAccessTracker.remove();
    }

    @Override
    public CacheAccessTracker getCacheAccessTracker() {
        // This returns null if the calling thread has not started tracking.
        return this.cacheAccessTracker.get();
    }

    public void transition(final ServerLifecycleState oldState, final ServerLifecycleState newState) {
        // Only a move into INITIALIZING does anything; every other state change is ignored, and
        // oldState is never read.
        if (newState.equals(ServerLifecycleState.INITIALIZING)) {
            // Eagerly initializes the cache manager during server startup
            ObjectCacheManager.getManager();
        }
    }
}
