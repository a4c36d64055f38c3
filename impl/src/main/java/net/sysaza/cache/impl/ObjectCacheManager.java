package net.sysaza.cache.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cache.ObjectCacheConfig;
import net.sysaza.cache.ObjectCacheListener;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.TableSchemasCache;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Cache manager.  Each Nextworld Server initializes one instance of ObjectCacheManager.
 *
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.CyclomaticComplexity"})
final class ObjectCacheManager implements CacheMessageHandler {
    // Single cache manager instance.
    private static final ObjectCacheManager cacheManager;

    static {
        //noinspection CallToThreadStartDuringObjectConstruction
        cacheManager = new ObjectCacheManager();
    }

    /**
     * Get the cache manager instance.
     *
     * @return ObjectCacheManager instance
     */
    static ObjectCacheManager getManager() {
        return cacheManager;
    }

    // Context property name to save the table operations.
    private static final String QUEUED_TABLE_OP_KEY = "queuedTableOperations";

    // Currently all the cached objects use default type version.
    private static final String DEFAULT_TYPE_VERSION = StringUtils.EMPTY;

    // Registered caches (cache name + type to cache instance map).
    private final ConcurrentHashMap<String, ObjectCacheImplBase<?>> registeredCaches = new ConcurrentHashMap<>();

    // Mapping between the underlying table names to the list of cache names caching the objects from that table.
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<String>> tablesToCacheNames =
            new ConcurrentHashMap<>();

    // Mapping between the caches and their object dependencies.
    // The map:
    //   Dependency cache name -> dependency object key ->
    //     set of dependent objects (cache name and key)
    // So when the dependency objects are updated, the dependent objects need to be dropped too.
    private final ConcurrentHashMap<String, ConcurrentHashMap<ObjectCacheKeyImpl, Set<CacheAndKey>>> objectDependencies =
            new ConcurrentHashMap<>();

    // Redis Service for inter-server communication.
    private final CacheRedisService redisService = new CacheRedisService(this);

    // Known server host/instance name.
    private final String hostName;

    // Test ID (null if not in the test mode)
    private final String testId;

    // Server name.
    private final String managedServerName;

    /**
     * Constructor.
     */
    private ObjectCacheManager() {
        redisService.initialize();
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            // This runs inside the static initializer, so the failure surfaces as
            // ExceptionInInitializerError and every later use of the class fails with
            // NoClassDefFoundError.
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.FAILED_TO_GET_HOST_NAME);
        }
        testId = ConfigProperties.getIsTest() ? ConfigProperties.getTestId() : null;
        this.managedServerName = ConfigProperties.getServerId();
    }

    /**
     * Get cache of specified type with specified name.
     *
     * @param name       ObjectCache name (unique within ctx).
     * @param type       Type of cached object.
     * @param <T>        Cached object type.
     *
     * @return ObjectCache instance or null
     */
    @Nullable <T> ObjectCacheImplBase<?> getCache(@NonNull final String name, @NonNull final Class<T> type) {
        // generateTypeVersion ignores the type, so caches with the same base name and different
        // object types resolve to the same qualified name and the same map entry.
        return registeredCaches.get(generateQualifiedCacheName(name, type));
    }

    /**
     * Create or initialize and register ObjectCache for the specified table.
     *
     * @param basicCtx      BasicNwContext information.
     * @param config        Object cache configuration.
     * @param <T>           Object type.
     *
     * @return The newly created ObjectCache.
     */
    synchronized <T> ObjectCacheImplBase<T> createCache(@NonNull final NwBasicContext basicCtx,
                                                        @NonNull final ObjectCacheConfig<T> config) {
        try {
            // Load the table definition to get the table category.
            final BdmProcessor tableDef = BdmProcessor.createBdmProcessor(
                    CacheContextResolver.resolveContext(basicCtx), config.getTableName(), true);
            // The table category read from the definition decides whether the cache uses lifecycle
            // handling.
            return createCache(tableDef.getBdmType(), config);
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.CACHE_CREATE_ERROR);
        }
    }

    /**
     * Create or initialize and register ObjectCache.
     *
     * @param bdmType   Table category; null for not a database table.
     * @param config    Object cache configuration.
     * @param <T>       Object type.
     *
     * @return The newly created ObjectCache.
     */
    synchronized <T> ObjectCacheImplBase<T> createCache(@Nullable final BdmType bdmType,
                                                        @NonNull final ObjectCacheConfig<T> config) {
        // Must have key fields defined.
        if (config.getMultiKeys().isEmpty()) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.EMPTY_KEY_FIELDS);
        }

        final String qualifiedName = generateQualifiedCacheName(config.getCacheName(), config.getType());
        boolean useLifecycle =  CacheUtils.useLifecycle(bdmType);
        switch (config.getCacheType()) {
            case LOCAL:
                final ObjectCacheImplBase<T> cache =
                        new ObjectCacheImplLocal<>(qualifiedName, bdmType, useLifecycle, config);
                // A second create with the same qualified name replaces the map entry; the name
                // stands in the table's list once, so that table's messages reach the cache once.
                registeredCaches.put(qualifiedName, cache);

                // Register the cache name to the table map.
                tablesToCacheNames.computeIfAbsent(config.getTableName(), k -> new CopyOnWriteArrayList<>()).
                        addIfAbsent(qualifiedName);
                return cache;
            case DISTRIBUTED:
                throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.UNSUPPORTED_CACHE_TYPE);
            default:
                throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.UNKNOWN_CACHE_TYPE,
                        config.getCacheType().toString());
        }
    }

    /**
     * Reset all NW Caches.
     * Messages are then relayed to all registered servers.
     *
     * @param ctx   NwBasicContext information
     */
    void invalidateAll(@NonNull final NwBasicContext ctx) {
        // The message is published before local work, so other servers are told even if the reload
        // or a local invalidation below throws.
        notifyCacheOperationAll(CacheMessageCacheOp.CacheOperationType.InvalidateAll, ctx.getZone(), ctx.getTenant(),
                null, null);
        TableSchemasCache.loadCache();
        // With a threshold of 25, ConcurrentHashMap.forEachValue runs sequentially for fewer than
        // about 25 caches and may split the work across the common ForkJoinPool above that, so the
        // invalidation methods may run on different caches at the same time.
        registeredCaches.forEachValue(25L /* parallel threshold */, cache -> cache.invalidateAllImpl(false));
    }

    /**
     * Reset all NW Caches for a storage zone-tenant.
     * Messages are then relayed to all registered servers.
     *
     * @param ctx       NwBasicContext information
     * @param tenantId  Tenant ID
     */
    void invalidateAllByTenant(@NonNull final NwBasicContext ctx, @NonNull final String tenantId) {
        try {
            notifyCacheOperationAll(CacheMessageCacheOp.CacheOperationType.InvalidateAllByTenant, ctx.getZone(),
                    tenantId, null, null);
            final CloudZones zoneData = NwSystemContext.getSysCtx().getTenantData().
                    getZoneData(ctx.getZone(), true);
            registeredCaches.forEachValue(25L /* parallel threshold */,
                    cache -> cache.invalidateByTenantImpl(zoneData, tenantId, false));
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.FAILED_TO_INVALIDATE_CACHE);
        }
    }

    /**
     * Reset all NW Caches for a storage zone.
     * Messages are then relayed to all registered servers.
     *
     * @param ctx   NwBasicContext information
     * @param zone  storage zone
     */
    void invalidateAllByZone(@NonNull final NwBasicContext ctx, @NonNull final String zone) {
        try {
            notifyCacheOperationAll(CacheMessageCacheOp.CacheOperationType.InvalidateAllByZone, zone, ctx.getTenant(),
                    null, null);
            final CloudZones zoneData = NwSystemContext.getSysCtx().getTenantData().
                    getZoneData(zone, true);
            registeredCaches.forEachValue(25L /* parallel threshold */,
                    cache -> cache.invalidateByZoneImpl(zoneData, ctx.getTenant(), false));
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.FAILED_TO_INVALIDATE_CACHE);
        }
    }

    /**
     * Reset all NW Caches for a tenant in a storage zone.
     * Messages are then relayed to all registered servers.
     *
     * @param tenantId  Tenant ID
     * @param zone      storage zone
     */
    void invalidateAllByTenantAndZone(@NonNull final String tenantId, @NonNull final String zone) {
        try {
            notifyCacheOperationAll(CacheMessageCacheOp.CacheOperationType.InvalidateAllByTenantAndZone, zone,
                    tenantId, null, null);
            final CloudZones zoneData = NwSystemContext.getSysCtx().getTenantData().
                    getZoneData(zone, true);
            registeredCaches.forEachValue(25L /* parallel threshold */,
                    cache -> cache.invalidateByTenantAndZoneImpl(zoneData, tenantId, false));
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.FAILED_TO_INVALIDATE_CACHE);
        }
    }

    /**
     * Reset all caches that cache objects from specified table for specified storage zone and tenant ID
     * on all platform servers.
     * Messages are then relayed to all registered servers.
     *
     * @param tableName     Table name
     * @param tenantId      Tenant id
     * @param zone          storage zone
     */
    void invalidateAllInTableByTenantAndZone(@NonNull final String tableName, @NonNull final String tenantId,
                                             @NonNull final String zone) {
        try {
            notifyCacheOperationAll(CacheMessageCacheOp.CacheOperationType.InvalidateAllInTableByTenantAndZone,
                    zone, tenantId, null, tableName);
            final CloudZones zoneData = NwSystemContext.getSysCtx().getTenantData().
                    getZoneData(zone, true);
            registeredCaches.forEachValue(25L /* parallel threshold */,
                    cache -> cache.invalidateByTableInTenantAndZoneImpl(zoneData, tableName, tenantId, false));
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(ex, NwCacheRuntimeException.ErrorCode.FAILED_TO_INVALIDATE_CACHE);
        }
    }

    /**
     * Reset all NW Caches on selected server (if not null) or all servers (if specified).
     * Messages are then relayed to all registered servers.
     *
     * @param ctx       NwBasicContext information
     * @param server    target server name, null for all servers.
     */
    void invalidateAllByServer(@NonNull final NwBasicContext ctx, @Nullable final String server) {
        notifyCacheOperationAll(CacheMessageCacheOp.CacheOperationType.InvalidateAllByServer, ctx.getZone(),
                ctx.getTenant(), server, null);
        // A null target, this server's own name or "All", each compared case-insensitively, resets
        // the local caches. The message is always published so every other server applies the same
        // test in handleMultiCacheOpMessage.
        if (Objects.isNull(server) || managedServerName.equalsIgnoreCase(server) || server.equalsIgnoreCase("All")) {
            NwServerLogger.info(() -> "Resetting all ObjectCache instances");
            registeredCaches.forEachValue(25L /* parallel threshold */, cache -> cache.invalidateAllImpl(false));
        }
    }

    /**
     * Register a cache listener.
     *
     * @param cacheName     Cache name.
     * @param listener      Cache listener.
     * @param <T>           Cached object type.
     */
    <T> void registerCacheListener(@NonNull final String cacheName, @NonNull final ObjectCacheListener<T> listener) {
        final ObjectCacheImplBase<?> cache =
                registeredCaches.get(generateQualifiedCacheName(cacheName, DEFAULT_TYPE_VERSION));
        if (cache == null) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.UNKNOWN_CACHE_NAME, cacheName);
        }
        cache.addCacheListener(listener);
    }

    /**
     * Collect the table operation into the context.
     *
     * @param baseContext       Context information at the time of method call.
     * @param opType            Operation type.
     * @param tableCategory     Table category.
     * @param tableName         Table name
     * @param keyFields         Key field names.
     * @param record            Record to be updated, inserted or deleted.
     */
    void notifyTableOperation(@NonNull final NwBasicContext baseContext,
                              final ObjectCacheService.TableOperationType opType, @NonNull final BdmType tableCategory,
                              @NonNull final String tableName, @NonNull final List<String> keyFields,
                              @NonNull final Document record) {
        final NwContext ctx = CacheContextResolver.resolveContext(baseContext);
        Set<CacheMessageTableOp> operations = ctx.getProperty(Set.class, QUEUED_TABLE_OP_KEY);
        // The set and its listener are created together on the first table operation of a context,
        // so exactly one commit listener is attached per queue.
        if (Objects.isNull(operations)) {
            operations = new LinkedHashSet<>();
            ctx.setProperty(QUEUED_TABLE_OP_KEY, operations);
            ctx.addListener(new ObjectCacheManager.ContextCommitListener());
        }
        final CacheMessageTableOp message = buildTableOpMessage(ctx, opType, tableCategory, tableName, keyFields,
                record);
        // Messages wait in the context until afterCommit and are sent only from there. The
        // LinkedHashSet keeps them in arrival order and keeps one copy of messages that are equal
        // by CacheMessageTableOp.equals.
        operations.add(message);
        NwServerLogger.trace(() -> String.format("Queued cache management message: %s", message));
    }

    /**
     * Notify other servers about one single cache operation that has been performed on the specified
     * cache in local domain of current server only.
     *
     * @param opType        Operation type.
     * @param baseCacheName Cache name (unique within ctx).  Null for all.
     * @param type          Cached object type.  Null for all.
     * @param multiKeys     Cache keys.  Null for all.
     * @param zone          Zone.  Null for all.
     * @param tenantId      Tenant ID.  Null for all.
     */
    @SuppressWarnings("checkstyle:HiddenField")
    void notifyCacheOperationSingle(final CacheMessageCacheOp.CacheOperationType opType,
                                    @Nullable final String baseCacheName, @Nullable final Class<?> type,
                                    @Nullable final Map<String, String> multiKeys, @Nullable final String zone,
                                    @Nullable final String tenantId) {
        // The receiving side requires a class name and rebuilds the cache name from the base name,
        // so type must be non-null for the message to reach a cache.
        final CacheMessageCacheOp message = new CacheMessageCacheOp()
                .setOpType(opType)
                .setBaseCacheName(baseCacheName)
                .setObjClassName(type != null ? type.getName() : null)
                .setObjClassVersion(generateTypeVersion(type))
                .setMultiKeys(multiKeys)
                .setTenantId(tenantId)
                .setZone(zone)
                .setSourceHost(hostName)
                .setTestId(testId);
        redisService.publishMessage(message);
    }

    /**
     * Notify other servers about one cache operation that has been performed on the specified
     * cache in local domain of current server only.  The message will be sent to other servers
     * to replicate the same operation for all the apps..
     *
     * @param opType        Operation type.
     * @param zone          Zone.  Null for all.
     * @param tenantId      Tenant ID.  Null for all.
     * @param targetServer  Target server name for which the invalidateAll process is to be done.
     * @param table         Table name
     */
    void notifyCacheOperationAll(final CacheMessageCacheOp.CacheOperationType opType, @Nullable final String zone,
                                 @Nullable final String tenantId, @Nullable final String targetServer,
                                 @Nullable final String table) {
        // No cache name or class is set, so receivers apply the operation to every registered
        // cache; the table is set only for the table-scoped operation.
        final CacheMessageCacheOp message = new CacheMessageCacheOp()
                .setOpType(opType)
                .setTenantId(tenantId)
                .setZone(zone)
                .setSourceHost(hostName)
                .setTargetServer(targetServer)
                .setTestId(testId)
                .setTable(table);
        redisService.publishMessage(message);
    }

    /**
     * Remove all caches.
     */
    void removeAllCaches() {
        // The values are copied before clearing so that each cache is closed only after it can no
        // longer be found through registeredCaches.
        final Set<ObjectCacheImplBase<?>> caches = new HashSet<>(registeredCaches.values());
        registeredCaches.clear();
        caches.forEach(ObjectCacheImplBase::close);
        // objectDependencies is not cleared here.
        tablesToCacheNames.clear();
    }

    @Override
    public void handleMessage(final CacheMessageBase message) {
        // Ignore messages that originate from the local host.
        if (!message.getSourceHost().equals(hostName)) {
            NwServerLogger.trace(() -> String.format("Received cache management message: %s", message));
            if (message instanceof CacheMessageTableOp) {
                handleTableOpMessage((CacheMessageTableOp) message);
            } else if (message instanceof CacheMessageCacheOp) {
                handleCacheOpMessage((CacheMessageCacheOp) message);
            } else {
                throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.UNKNOWN_CACHE_TYPE,
                        message.getClass().getName());
            }
        }
    }

    /**
     * Record/update the dependency relations between objects in two different caches.
     *
     * The dependency set shall be updated, not cleared, after the previous method call.
     *
     * @param sourceCacheName   Source cache name (dependent).
     * @param sourceType        Source cache type (dependent).
     * @param sourceKey         Source object key.
     * @param destCacheName     Destination cache name (dependency).
     * @param destType          Destination cache type (dependency).
     * @param destKey           Destination object key.
     */
    void registerObjectDependency(@NonNull final String sourceCacheName, @NonNull final Class<?> sourceType,
                                  @NonNull final ObjectCacheKeyImpl sourceKey, @NonNull final String destCacheName,
                                  @NonNull final Class<?> destType, @NonNull final ObjectCacheKeyImpl destKey) {
        // Record the source-destination object relation in the memory map (unidirectional).
        final String qName = generateQualifiedCacheName(destCacheName, destType);
        // The outer key is the dependency side (destCacheName). Entries are only added here and
        // never removed by this class, and CacheAndKey equality keeps repeated registrations to
        // one entry.
        final Map<ObjectCacheKeyImpl, Set<CacheAndKey>> depMap =
                objectDependencies.computeIfAbsent(qName, n -> new ConcurrentHashMap<>());
        // Concurrent key sets let several threads register dependencies on the same key without
        // locking.
        final Set<CacheAndKey> depSet = depMap.computeIfAbsent(destKey, k -> ConcurrentHashMap.newKeySet());
        depSet.add(new CacheAndKey(generateQualifiedCacheName(sourceCacheName, sourceType), sourceKey));
    }

    /**
     * Checks whether a cache has dependencies registered on other caches.
     *
     * @param cacheName     Cache name.
     * @param cacheType     Cached object type.
     *
     * @return true if cache registered any object dependencies, false otherwise.
     */
    boolean cacheHasDependencies(@NonNull final String cacheName, @NonNull final Class<?> cacheType) {
        final String qName = generateQualifiedCacheName(cacheName, cacheType);
        final Map<ObjectCacheKeyImpl, Set<CacheAndKey>> depMap = objectDependencies.get(qName);
        // Lookup is by the dependency side, so true means some object was registered as depending
        // on an object of this cache. The check is on the presence of the map only, not on its
        // contents.
        return depMap != null;
    }

    /**
     * Invalidate all the caches and the underlying keys depending on the specified dependency object.
     *
     * @param cacheName     Cache name.
     * @param cacheType     Cached object type.
     * @param key           Object key.
     */
    void invalidateDependenciesByKey(@NonNull final String cacheName, @NonNull final Class<?> cacheType,
                                     @NonNull final ObjectCacheKeyImpl key) {
        final String qName = generateQualifiedCacheName(cacheName, cacheType);
        final Map<ObjectCacheKeyImpl, Set<CacheAndKey>> depMap = objectDependencies.get(qName);
        if (depMap != null) {
            final Set<CacheAndKey> set = depMap.get(key);
            if (set != null) {
                // Only direct dependents of this key are visited. Dependents whose cache is no
                // longer registered are skipped, and the set is left in place after invalidation.
                for (final CacheAndKey dep : set) {
                    final ObjectCacheImplBase<?> cache = registeredCaches.get(dep.qualifiedCacheName);
                    if (cache != null) {
                        cache.invalidateAboveDependentKey(dep.key, key);
                    }
                }
            }
        }
    }

    /**
     * Handle a table change operation, either received from other servers through Redis pub-sub
     * or committed locally, by passing it to all the caches of the table.
     *
     * @param message   message.
     */
    private void handleTableOpMessage(final CacheMessageTableOp message) {
        final String tableName = message.getTableName();
        // TableSchemas, matched case-insensitively, also reloads TableSchemasCache and then
        // continues to the ordinary table caches below. The tablesToCacheNames lookup itself is
        // case-sensitive.
        if (tableName.equalsIgnoreCase("TableSchemas")) {
            // TODO: To be removed after full implementation of table caching.
            tempHandleTableCacheMessage(message);
        }
        if (tablesToCacheNames.containsKey(tableName)) {
            for (final String cacheName : tablesToCacheNames.get(tableName)) {
                // Names stay in the table list after removal from registeredCaches only until
                // removeAllCaches clears both, so a missing cache is skipped.
                final ObjectCacheImplBase<?> cache = registeredCaches.get(cacheName);
                if (cache != null) {
                    cache.processTableOpMessage(message);
                }
            }
        }
    }

    /**
     * Temporary logic for updating TableSchemasCache.
     *
     * @param message   message.
     */
    private static void tempHandleTableCacheMessage(final CacheMessageTableOp message) {
        try {
            TableSchemasCache.reload(message.getSingleKeyValue(), message.getTenantId(), message.getSourceZone());
        } catch (NwException e) {
            // A reload failure is logged rather than thrown so the caches of the table are still
            // processed.
            NwServerLogger.error("Cache reload failed" + message, e);
        }
    }

    /**
     * Handle a cache operation message received from other servers through Redis pub-sub.
     *
     * @param message   message.
     */
    private void handleCacheOpMessage(final CacheMessageCacheOp message) {
        switch (message.getOpType()) {
            case InvalidateOne:
            case InvalidateOneByName:
            case InvalidateOneByMultiKeys:
            case InvalidateOneByZone:
            case InvalidateOneByTenant:
            case InvalidateOneByTenantAndZone:
                // For single cache.
                handleCacheSpecificOpMessage(message);
                break;
            case InvalidateAll:
            case InvalidateAllByZone:
            case InvalidateAllByTenant:
            case InvalidateAllByTenantAndZone:
            case InvalidateAllInTableByTenantAndZone:
            case InvalidateAllByServer:
                // For all caches.
                handleMultiCacheOpMessage(message);
                break;
            default:
                // Unknown operation types are logged and dropped, unlike an unknown message class,
                // which makes handleMessage throw.
                NwServerLogger.error("Unknown cache operation type: " + message.getOpType());
                break;
        }
    }

    /**
     * Handle a cache operation message concerning a single cache.
     *
     * @param message   message.
     */
    private void handleCacheSpecificOpMessage(final CacheMessageCacheOp message) {
        try {
            final String className = message.getObjClassName();
            // A message without a class name is logged and skipped; notifyCacheOperationSingle
            // sends a null class name whenever its type is null.
            if (StringUtils.isEmpty(className)) {
                NwServerLogger.error("Empty/null class name CacheMessageCacheOp: " +
                        NwDataUtils.objectToDocument(message).toJson());
            } else {
                final NwSystemContext sysCtx = NwSystemContext.getSysCtx();
                // Zone data is resolved before the cache lookup, so an unknown zone ends in the
                // NwException handler even when no matching cache exists.
                final CloudZones zoneData = sysCtx.getTenantData().getZoneData(message.getZone(), true);

                // The class version in the message is not read; the name is rebuilt with
                // DEFAULT_TYPE_VERSION, so a change to generateTypeVersion must be matched here or
                // remote lookups stop finding caches.
                final String qualifiedCacheName = StringUtils.isEmpty(message.getBaseCacheName()) ? null :
                    generateQualifiedCacheName(message.getBaseCacheName(), DEFAULT_TYPE_VERSION);
                ObjectCacheImplBase<?> cache = StringUtils.isEmpty(qualifiedCacheName) ? null :
                        registeredCaches.get(qualifiedCacheName);

                if (cache == null) {
                    NwServerLogger.debug(() -> "Failed to locate cache to process CacheMessageCacheOp: " + message);
                } else {
                    switch (message.getOpType()) {
                        case InvalidateOne:
                            cache.invalidateAllImpl(false);
                            break;
                        case InvalidateOneByName:
                            cache.invalidateImpl(message.getSingleKeyValue(), zoneData, false);
                            break;
                        case InvalidateOneByMultiKeys:
                            cache.invalidateMultiKeyImpl(message.getMultiKeys(), zoneData, false);
                            break;
                        case InvalidateOneByZone:
                            cache.invalidateByZoneImpl(zoneData, message.getTenantId(), false);
                            break;
                        case InvalidateOneByTenant:
                            cache.invalidateByTenantImpl(zoneData, message.getTenantId(), false);
                            break;
                        case InvalidateOneByTenantAndZone:
                            cache.invalidateByTenantAndZoneImpl(zoneData, message.getTenantId(), false);
                            break;
                        default:
                            NwServerLogger.error("Unknown cache operation type: " + message.getOpType());
                            break;
                    }
                }
            }
        } catch (NwException ex) {
            NwServerLogger.error(String.format("Failed to handle cache operation message: %s", message),
                    ex);
        }
    }

    /**
     * Handle a cache operation message concerning all caches.
     *
     * @param message   message.
     */
    private void handleMultiCacheOpMessage(final CacheMessageCacheOp message) {
        try {
            final NwSystemContext sysCtx = NwSystemContext.getSysCtx();
            final CloudZones zoneData = sysCtx.getTenantData().getZoneData(message.getZone(), true);

            switch (message.getOpType()) {
                case InvalidateAll:
                    // Mirrors invalidateAll on the sending server, which also reloads
                    // TableSchemasCache before clearing the caches.
                    TableSchemasCache.loadCache();
                    registeredCaches.forEachValue(25L /* parallel threshold */, c -> c.invalidateAllImpl(false));
                    break;
                case InvalidateAllByZone:
                    registeredCaches.forEachValue(25L /* parallel threshold */,
                            c -> c.invalidateByZoneImpl(zoneData, message.getTenantId(), false));
                    break;
                case InvalidateAllByTenant:
                    registeredCaches.forEachValue(25L /* parallel threshold */,
                            c -> c.invalidateByTenantImpl(zoneData, message.getTenantId(), false));
                    break;
                case InvalidateAllByTenantAndZone:
                    registeredCaches.forEachValue(25L /* parallel threshold */,
                            c -> c.invalidateByTenantAndZoneImpl(zoneData, message.getTenantId(), false));
                    break;
                case InvalidateAllInTableByTenantAndZone:
                    registeredCaches.forEachValue(25L /* parallel threshold */,
                            c -> c.invalidateByTableInTenantAndZoneImpl(zoneData, message.getTable(),
                                    message.getTenantId(), false));
                    break;
                case InvalidateAllByServer:
                    final String targetServer = message.getTargetServer();
                    // Same target test as invalidateAllByServer on the sending server: null, this
                    // server's name or "All", compared case-insensitively.
                    if (Objects.isNull(targetServer) || managedServerName.equalsIgnoreCase(targetServer) ||
                            targetServer.equalsIgnoreCase("All")) {
                        NwServerLogger.info(() -> "Resetting all ObjectCache instances");
                        registeredCaches.forEachValue(25L /* parallel threshold */, cache ->
                            cache.invalidateAllImpl(false)
                        );
                    }
                    break;
                default:
                    NwServerLogger.error("Unknown cache operation type: " + message.getOpType());
                    break;
            }
        } catch (NwException ex) {
            NwServerLogger.error(String.format("Failed to handle cache operation message: %s", message),
                    ex);
        }
    }

    // Generate cache name by combining the base name and type version.
    private static <T> String generateQualifiedCacheName(@NonNull final String baseName, @NonNull final Class<T> type) {
        return generateQualifiedCacheName(baseName, generateTypeVersion(type));
    }

    // Generate cache name by combining the base name and type version.
    private static String generateQualifiedCacheName(@NonNull final String baseName,
                                                     @NonNull final String typeVersion) {
        // Example: base name "Orders" with type version "v2" gives "nw.Orders@v2".
        return "nw." + baseName + '@' + typeVersion;
    }

    // Generate type version.  Currently default type version is used for all properties.
    private static <T> String generateTypeVersion(@Nullable final Class<T> type) {
        return DEFAULT_TYPE_VERSION;
    }

    // Build CacheMessageTableOp.
    private CacheMessageTableOp buildTableOpMessage(@NonNull final NwContext ctx,
                                                    final ObjectCacheService.TableOperationType opType,
                                                    @NonNull final BdmType tableCategory,
                                                    @NonNull final String tableName,
                                                    @NonNull final List<String> keyFields,
                                                    @NonNull final Document record) {
        final String dbCacheKey = CacheUtils.getDbKey(ctx, tableCategory);
        // Any Lifecycle value is sent as its toString form; a missing field sends null.
        final Object lifecycleObj = record.get("Lifecycle");
        final String lifecycle = lifecycleObj != null ? lifecycleObj.toString() : null;
        // Key fields whose value is null or missing are left out of the map. Example: keyFields
        // ["Id", "Code"] with a record holding only Id 7 gives {Id=7}. A non-string key value is
        // sent as its toString form, like Lifecycle. A field name repeated in keyFields makes
        // Collectors.toMap throw IllegalStateException.
        final Map<String, String> multiKeys = keyFields.stream()
                .filter(field -> record.get(field) != null)
                .collect(Collectors.toMap(keyField -> keyField, keyField -> record.get(keyField).toString()));


        return new CacheMessageTableOp()
                .setTableName(tableName)
                .setDbKey(dbCacheKey)
                .setMultiKeys(multiKeys)   // Key field name -> Value
                .setLifecycle(lifecycle)
                .setTenantId(ctx.getTenant())
                .setOpType(opType)
                .setSourceZone(ctx.getZone())
                .setSourceHost(hostName)
                .setTestId(testId);
    }

    /**
     * On-commit listener to send notifications to other servers about table changes.
     */
    @SuppressWarnings("PMD.RedundantFieldInitializer")
    private class ContextCommitListener implements NwContext.NwContextListener {
        @Override
        public void afterCommit(@NonNull final NwContext ctx) {
            try {
                final Set<CacheMessageTableOp> messages = ctx.getProperty(Set.class, QUEUED_TABLE_OP_KEY);
                commitTableOpMessages(messages);
            } finally {
                // The finally block clears the queue and detaches this listener even if applying
                // or publishing throws, so the next transaction on the same context starts a new
                // set and registers a new listener in notifyTableOperation.
                ctx.removeProperty(QUEUED_TABLE_OP_KEY);
                ctx.removeListener(this);
            }
        }

        // Send messages to other servers through Redis.
        private synchronized void commitTableOpMessages(final Set<CacheMessageTableOp> messages) {
            if (messages != null && !messages.isEmpty()) {
                for (final CacheMessageTableOp msg : messages) {
                    // Apply the operation to the local caches.
                    handleTableOpMessage(msg);

                    // Notify other servers through Redis.
                    NwServerLogger.trace(() -> String.format("Publishing cache management message: %s", msg));
                    redisService.publishMessage(msg);
                }
            }
        }
    }

    // Helper class for object cache reference.
    private static class CacheAndKey {
        private final String qualifiedCacheName;
        private final ObjectCacheKeyImpl key;

        CacheAndKey(final String name, final ObjectCacheKeyImpl key) {
            this.qualifiedCacheName = name;
            this.key = key;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }

            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            final CacheAndKey dep = (CacheAndKey) other;
            return new EqualsBuilder().append(qualifiedCacheName, dep.qualifiedCacheName)
                    .append(key, dep.key).isEquals();
        }

        @Override
        public int hashCode() {
            return Objects.hash(qualifiedCacheName, key);
        }
    }
}
