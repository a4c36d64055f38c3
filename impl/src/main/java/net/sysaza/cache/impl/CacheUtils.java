package net.sysaza.cache.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Collection of utility methods related to the Cache.
 */
final class CacheUtils {
    
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CacheUtils() {
    }

    /**
     * Convenience method to build a Cache Key
     *
     * @param ctx               The caller's context used to get detailed information about the DB to get the cache key for.
     * @param tableCategory     The Category of the Table (TENANTCORE, CLOUDADMIN, etc)
     * @param useLifecycle      Indicates if the lifecycle of the Context should be used in the building of a Cache Key
     * @param nameField         The name of the field being used as the key
     * @param name              The key value of the field
     * @return the cache key
     */
    static ObjectCacheKeyImpl buildCacheKeyFromName(@NonNull NwContext ctx, BdmType tableCategory, boolean useLifecycle,
                                                    @NonNull String nameField, @NonNull String name) {

         // The tenant always comes from ctx, so ctx.getTenant() must not be null or build()
         // throws. With useLifecycle false the lifecycle is null, and the key is then shared by
         // every lifecycle.
         return new ObjectCacheKeyImpl.Builder()
                 .setSingleKey(nameField, name)
                 .setDbKey(getDbKey(ctx, tableCategory))
                 .setTenantId(ctx.getTenant())
                 .setLifecycle(useLifecycle ? ctx.getLifecycle() : null)
                 .build();
    }

    /**
     * Convenience method to build a Cache Key
     *
     * @param ctx               The caller's context
     * @param tableCategory     The Category of the Table (TENANTCORE, CLOUDADMIN, etc)
     * @param useLifecycle      Indicates if the lifecycle of the Context should be used in the building of a Cache Key
     * @param multiKeys         The name/value key pairs
     * @return the cache key
     */
    static ObjectCacheKeyImpl buildCacheKeyFromMultiKeys(@NonNull NwContext ctx, BdmType tableCategory, boolean useLifecycle,
                                                         Map<String,String> multiKeys) {

         // multiKeys must not be null or build() throws. The key keeps this map by reference.
         return new ObjectCacheKeyImpl.Builder()
                 .setMultiKeys(multiKeys)
                 .setDbKey(getDbKey(ctx, tableCategory))
                 .setTenantId(ctx.getTenant())
                 .setLifecycle(useLifecycle ? ctx.getLifecycle() : null)
                 .build();
    }

    /**
     * Convenience method to build a Cache Key. Context is not used to create the key.
     *
     * @param ctx               The caller's context. This is only used for database cache key information. The lifecycle
     *                          and tenant are derived from the other parameters.
     * @param tableCategory     The Category of the Table (TENANTCORE, CLOUDADMIN, etc)
     * @param lifecycle         The Lifecycle to use to create the Cache Key.
     * @param tenant            The the Tenant ID to use to create the Cache Key.
     * @param nameField         The name of the field being used as the key
     * @param name              The key value of the field
     * @return the cache key
     */
    static ObjectCacheKeyImpl buildCacheKeyFromNameSparse(@NonNull NwContext ctx, BdmType tableCategory,
                                                          @NonNull String lifecycle, @NonNull String tenant,
                                                          @NonNull String nameField, @NonNull String name) {

         // Tenant and lifecycle come from the arguments, so the key can address a tenant other
         // than the caller's. ctx only selects the database key.
         return new ObjectCacheKeyImpl.Builder()
                 .setSingleKey(nameField, name)
                 .setDbKey(getDbKey(ctx, tableCategory))
                 .setTenantId(tenant)
                 .setLifecycle(lifecycle)
                 .build();
    }

    /**
     * Convenience method to build a Cache Key. Context is not used to create the key.
     *
     * @param ctx               The caller's context.
     * @param tableCategory     The Category of the Table (TENANTCORE, CLOUDADMIN, etc)
     * @param lifecycle         The lifecycle used to create the cache key.
     * @param tenant            The tenant used to create the Cache Key
     * @param multiKeys         The name/value key pairs to use to create the cache key.
     * @return the cache key
     */
    static ObjectCacheKeyImpl buildCacheKeyFromMultiKeysSparse(@NonNull NwContext ctx, BdmType tableCategory,
                                                               @NonNull String lifecycle, @NonNull String tenant,
                                                               Map<String,String> multiKeys) {

         return new ObjectCacheKeyImpl.Builder()
                 .setMultiKeys(multiKeys)
                 .setDbKey(getDbKey(ctx, tableCategory))
                 .setTenantId(tenant)
                 .setLifecycle(lifecycle)
                 .build();
    }

    /*
     * Retrieves the Key for the Core, Cloud Release or Cloud Auth Database
     */
    static String getDbKey(@NonNull NwContext nwCtx, BdmType tableCategory) {
        // The database key depends only on the context's zone data and the category.
        return getDbKey(nwCtx.getZoneData(), tableCategory);
    }

    /*
     * Retrieves the Key for the Core, Cloud Release or Cloud Auth Database
     */
    static String getDbKey(@NonNull CloudZones zoneData, BdmType tableCategory) {

        String dbKey;
        
        // A null tableCategory fails here with a NullPointerException, because a switch on a null
        // enum throws. The three core categories share the core database key, and the three cloud
        // release categories share the cloud release key.
        switch (tableCategory) {
            case TENANTCORE:
            case TENANTCOREADMIN:
            case COREADMIN:
                dbKey = zoneData.getDbDetlsCore().getCoreCacheKey();
                break;

            case CLOUDTENANTADMIN:
            case CLOUDCOREADMIN:
            case CLOUDADMIN:
                dbKey = zoneData.getDbDetlsCloudRelease().getCloudCacheKey();
                break;
            case CLOUDAUTH:
            	dbKey = zoneData.getDbDetlsCloudAuth().getCloudAuthCacheKey();
            	break;
            default:
                // Any other BdmType cannot be cached. A new category must be mapped above before a
                // cache is created for it.
                throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.CACHING_NOT_SUPPORTED,
                        new String[]{tableCategory.toString()});
        }

        return dbKey;
    }

    /**
     * Indicate if the LifeCycle should be used when caching objects.
     *
     * @param category  The category of the relation.
     * @return  true if the lifecycle should be used.
     */
    static boolean useLifecycle(BdmType category) {
        // Only TENANTCORE entries are kept apart by lifecycle. Every other category shares one
        // entry across lifecycles.
        return category == BdmType.TENANTCORE;
    }

    /**
     * Helper method to check that every entry of the first map is present, with an equal value, in the second map.
     *
     * @param currentKeys  The keys that must all be matched.
     * @param entryKeys    The keys to match against.
     * @return true if every entry of currentKeys is found in entryKeys.
     */
    static boolean equalKeys(Map<String,String> currentKeys, Map<String,String> entryKeys) {
        // This is a subset check, not an equality check. For example, {a=1} against {a=1, b=2}
        // gives true, and the reverse gives false. An empty currentKeys always gives true.
        // containsKey keeps a missing key apart from a key mapped to null.
        for (Map.Entry<String,String> entry : currentKeys.entrySet()) {
            if (!entryKeys.containsKey(entry.getKey()) || !StringUtils.equals(entry.getValue(), entryKeys.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if the passed in tenant is the Base Tenant.
     *
     * @param tenantId  The ID of the tenant to verify.
     * @return true if baseTenant, false otherwise.
     */
    public static boolean isBaseTenant(String tenantId) {
        try {
            // A checked NwException is turned into an unchecked cache exception that carries the
            // tenant ID.
            return StringUtils.equals(NwSystemContext.getSysCtx().getTenantData().getBaseTenant(), tenantId);
        } catch (NwException ex) {
            throw new NwCacheRuntimeException(NwCacheRuntimeException.ErrorCode.UNABLE_TO_VERIFY_TENANT,
                    new String[]{tenantId});
        }
    }
    
    //= Type Conversions =//
    
    /*
     * Convenience method to convert a List of Documents to a Map.
     */
    static Map<String,String> docListToMap(List<Document> multiDocs) {
        // A null list gives an immutable empty map, so callers must not write to the result.
        if (multiDocs == null) {
            return Collections.emptyMap();
        }
        Map<String,String> keyMap = new HashMap<>();
        // Every pair of every document goes into one flat map. When a key repeats across
        // documents, the last value read wins.
        for (Document doc : multiDocs) {
            for (String key : doc.keySet()) {
                keyMap.put(key, doc.getString(key));
            }
        }
        return keyMap;
    }
    
    /*
     * Convenience method to convert a Map to a List of Documents
     */
    static List<Document> mapToDocList(Map<String,String> multiKeys) {
        
        if (multiKeys == null) {
            return Collections.emptyList();
        }
        
        // One single-pair Document is made per entry. The list order follows the map's iteration
        // order, which is unspecified for a HashMap.
        return multiKeys.entrySet().stream().map(entry -> {
            return new Document(entry.getKey(), entry.getValue());
        }).collect(Collectors.toList());
    }

}
