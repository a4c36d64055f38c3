/*
 * Tests the read paths of a cache: creating or attaching through the service, the size cap, name
 * lookups that fall back from a child tenant and lifecycle to their ancestors, exact lookups at a
 * given lifecycle and tenant, multi-key lookups, uncached reads, a document supplier, dependencies
 * between caches, and per-thread access tracking. Each test writes its table file before creating
 * the cache, and later rewrites show up only once an entry is reloaded. In these tests, find-style
 * calls return null or a pair with a null value on a miss, while get-style calls throw
 * OBJECT_NOT_FOUND.
 */
package net.sysaza.cache.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.sysaza.cache.CacheAccessTracker;
import net.sysaza.cache.CacheAccessTracker.HitCache;
import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cache.NwCacheRuntimeException.ErrorCode;
import net.sysaza.cache.ObjectCache;
import net.sysaza.cache.ObjectCache.KeyValuePair;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LookupTest extends CacheTestSupport {

    /**
     * Tenant /au/q1 in lifecycle process, which has no rows of its own in any table here, so
     * lookups from it fall back to /au or _base and to lifecycle base.
     */
    private final NwContext q1 = ctx("/au/q1", "process");

    private static void assertCode(ErrorCode code, Executable call) {
        assertEquals(code, assertThrows(NwCacheRuntimeException.class, call).getErrorCode());
    }

    @Test
    void createOrAttachTakesTheCategoryFromTableSchemas() throws Exception {
        // This row has a null lifecycle.
        table("Regions", row("/au", null, "Name", "R1", "Value", "au R1"));
        table("Customers", row("/au", "base", "Name", "C1", "Value", "au C1"));
        final NwContext au = ctx("/au", "process");
        final ObjectCache<String> regions = SERVICE.attachOrCreateCache(au, config("Regions", "Name").build());
        // A second create with the same config returns the same instance, and attaching by name
        // and type finds it too.
        assertSame(regions, SERVICE.attachOrCreateCache(au, config("Regions", "Name").build()));
        assertSame(regions, SERVICE.attachToExistingCache("Regions", String.class));
        // CLOUDADMIN keys carry no lifecycle; TENANTCORE keys carry the row's.
        assertNull(regions.findKvp(au, "R1").getKey().getLifecycle());
        assertEquals("base", SERVICE.attachOrCreateCache(au, config("Customers", "Name").build())
                .findKvp(au, "C1").getKey().getLifecycle());

        // NoSuchTable has no table file or schema entry, and creating a cache over it fails with
        // CACHE_CREATE_ERROR.
        assertCode(ErrorCode.CACHE_CREATE_ERROR, () -> SERVICE.attachOrCreateCache(au, config("NoSuchTable", "Name").build()));
        assertCode(ErrorCode.UNKNOWN_CACHE_NAME, () -> SERVICE.attachToExistingCache("NoSuchCache", String.class));
        // build rejects an empty key list and a zero max size with IllegalArgumentException, and a
        // null table or cache name with NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> config("Bad").build());
        assertThrows(IllegalArgumentException.class, () -> config("Bad", "Name").setMaxSize(0).build());
        assertThrows(NullPointerException.class, () -> config("Bad", "Name").setTableName(null).build());
        assertThrows(NullPointerException.class, () -> config(null, "Name").build());
    }

    @Test
    void sizeSettingCapsTheEntries() throws Exception {
        table("Capped", row("_base", "base", "Name", "K1", "Value", "1"), row("_base", "base", "Name", "K2", "Value", "2"),
                row("_base", "base", "Name", "K3", "Value", "3"), row("_base", "base", "Name", "K4", "Value", "4"));
        // Set under the cache's name before the cache is created.
        System.setProperty("ObjectCache.Capped.size", "2");
        final ObjectCacheImplBase<String> capped = cache("Capped", "Name");
        // All four lookups still return their values, for example K3 gives "3"; the cap limits
        // only what stays cached.
        List.of("K1", "K2", "K3", "K4").forEach(name -> assertEquals(name.substring(1), capped.find(ctx("_base", "base"), name)));
        assertTrue(capped.size() <= 2);
    }

    @Test
    void lookupByNameWalksTheSparsePathAndServesFromTheCache() throws Exception {
        table("Lookup", row("_base", "base", "Name", "C1", "Value", "base C1"), row("/au", "base", "Name", "C1", "Value", "au C1"),
                row("_base", "base", "Name", "C2", "Value", "base C2"));
        final ObjectCache<String> lookup = cache("Lookup", "Name");
        final NwContext base = ctx("_base", "base");

        // /au/q1 process has no C1 row; the nearest is /au base, so "au C1" is chosen over the
        // _base row.
        assertEquals("au C1", lookup.find(q1, "C1"));
        final KeyValuePair<String> c1 = lookup.getKvp(q1, "C1");
        // The key records where the row was found, not the context it was asked from.
        assertEquals(List.of("/au", "base"), List.of(c1.getKey().getTenantId(), c1.getKey().getLifecycle()));
        assertEquals("base C2", lookup.get(q1, "C2"));
        // /eu has no C1 row, so it falls back to _base.
        assertEquals("base C1", lookup.findKvp(ctx("/eu", "base"), "C1").getValue());
        assertNull(lookup.find(base, "C3"));
        // The get variant throws on a miss, and the message names the missing key C404.
        final NwCacheRuntimeException missing = assertThrows(NwCacheRuntimeException.class, () -> lookup.getKvp(q1, "C404"));
        assertEquals(ErrorCode.OBJECT_NOT_FOUND, missing.getErrorCode());
        assertTrue(missing.getMessage().contains("C404"));

        // The table gains closer and newer rows, but the cache keeps answering from the entries it
        // already loaded.
        table("Lookup", row("_base", "base", "Name", "C1", "Value", "base C1"), row("/au", "base", "Name", "C1", "Value", "au C1"),
                row("/au", "process", "Name", "C1", "Value", "au process C1"), row("_base", "base", "Name", "C2", "Value", "new C2"),
                row("_base", "base", "Name", "C3", "Value", "base C3"));
        assertEquals("au C1", lookup.find(q1, "C1"));
        assertEquals("base C2", lookup.find(q1, "C2"));
        // Still null although C3 now exists, so the earlier miss was kept as well.
        assertNull(lookup.find(base, "C3"));

        // Invalidating each name from _base clears it for every tenant, so the next finds read the
        // rewritten table.
        List.of("C1", "C2", "C3").forEach(name -> lookup.invalidate(base, name));
        // The /au process row is now the closest match for /au/q1 in process.
        assertEquals("au process C1", lookup.find(q1, "C1"));
        // From lifecycle base the process row does not apply, so /au base is used.
        assertEquals("au C1", lookup.find(ctx("/au/q1", "base"), "C1"));
        assertEquals("new C2", lookup.find(q1, "C2"));
        assertEquals("base C3", lookup.find(base, "C3"));

        // A cache with two key fields rejects a single-name find with INVALID_KEY_COUNT.
        assertCode(ErrorCode.INVALID_KEY_COUNT, () -> cache("LookupTwoKeys", "Name", "Region").find(q1, "C1"));
    }

    @Test
    void exactLookupTakesLifecycleThenTenant() throws Exception {
        table("Exact", row("_base", "base", "Name", "E1", "Value", "base E1"), row("/au", "base", "Name", "E1", "Value", "au E1"),
                row("_base", "base", "Name", "E2", "Value", "base E2"));
        final ObjectCache<String> exact = cache("Exact", "Name");
        // Arguments after the name are lifecycle and then tenant; asking for _base returns the
        // _base row even though /au has a closer one.
        assertEquals("base E1", exact.find(q1, "E1", "base", "_base"));
        assertEquals("/au", exact.findKvp(q1, "E1", "base", "/au").getKey().getTenantId());
        // No fallback: E2 exists only at _base, so asking for /au gives null.
        assertNull(exact.find(q1, "E2", "base", "/au"));
    }

    @Test
    void multiKeyLookups() throws Exception {
        table("Prices", row("_base", "base", "Product", "P1", "Region", "R1", "Value", "base P1R1"),
                row("/au", "base", "Product", "P1", "Region", "R1", "Value", "au P1R1"),
                row("_base", "base", "Product", "P1", "Region", "R2", "Value", "base P1R2"));
        final ObjectCache<String> prices = cache("Prices", "Product", "Region");
        final Map<String, String> p1r1 = Map.of("Product", "P1", "Region", "R1");
        // Both fields must match; /au's P1R1 row is closer to /au/q1 than the _base row.
        assertEquals("au P1R1", prices.findMultiKey(q1, p1r1));
        assertEquals("au P1R1", prices.getMultiKey(q1, p1r1));
        assertEquals("base P1R2", prices.getMultiKeyKvp(q1, Map.of("Product", "P1", "Region", "R2")).getValue());
        // A miss gives a pair whose value is null.
        assertNull(prices.findMultiKeyKvp(q1, Map.of("Product", "P2", "Region", "R1")).getValue());
        // Exact multi-key lookup takes lifecycle and tenant before the key map.
        assertEquals("base P1R1", prices.findMultiKey(q1, "base", "_base", p1r1));
        assertEquals("/au", prices.findMultiKeyKvp(q1, "base", "/au", p1r1).getKey().getTenantId());
        assertCode(ErrorCode.OBJECT_NOT_FOUND, () -> prices.getMultiKey(q1, Map.of("Product", "P9", "Region", "R1")));
    }

    @Test
    void uncachedLookupsReadTheTableEveryTime() throws Exception {
        table("Uncached", row("_base", "base", "Name", "U1", "Value", "v1"), row("/au", "base", "Name", "U1", "Value", "au v1"));
        final ObjectCacheImplBase<String> uncached = cache("Uncached", "Name");
        // Uses the same fallback as find, but stores nothing.
        assertEquals("au v1", uncached.findUncached(q1, "U1"));
        assertEquals("v1", uncached.findUncached(q1, "U1", "base", "_base"));

        // The /au row is gone and _base now holds v2, and the uncached reads see this at once.
        table("Uncached", row("_base", "base", "Name", "U1", "Value", "v2"));
        assertEquals("v2", uncached.getUncached(q1, "U1"));
        assertEquals("v2", uncached.getUncachedKvp(q1, "U1").getValue());
        assertEquals("v2", uncached.findUncachedKvp(q1, "U1", "base", "_base").getValue());
        // No /au row remains, so the exact /au lookup misses.
        assertNull(uncached.findUncachedKvp(q1, "U1", "base", "/au").getValue());
        assertCode(ErrorCode.OBJECT_NOT_FOUND, () -> uncached.getUncached(q1, "U9"));
        // Zero entries confirms that none of the uncached reads filled the cache.
        assertEquals(0, uncached.size());
    }

    @Test
    void documentSupplierReplacesOrSuppliesTheRow() throws Exception {
        table("Supplied", row("_base", "base", "Name", "S1", "Value", "row S1"));
        // The supplier's document is used in place of the table row: S1 gets "supplied S1", S2 is
        // built although the table lacks it, and a null document makes S3 a miss.
        final ObjectCache<String> supplied = SERVICE.attachOrCreateCache(BdmType.TENANTCORE, config("Supplied", "Name")
                .setDocumentSupplier((ctx, key) -> "S3".equals(key.getMultiKeys().get("Name")) ? null
                        : new Document("Value", "supplied " + key.getMultiKeys().get("Name")))
                .build());
        final NwContext base = ctx("_base", "base");
        assertEquals("supplied S1", supplied.find(base, "S1"));
        assertEquals("supplied S2", supplied.find(base, "S2"));
        assertNull(supplied.find(base, "S3"));
    }

    @Test
    void dependentObjectIsCachedAtItsDependencyAndDroppedWithIt() throws Exception {
        table("DepCustomers", row("_base", "base", "Name", "C1", "Value", "base C1"), row("/au", "base", "Name", "C1", "Value", "au C1"));
        table("DepOrders", row("_base", "base", "Name", "O1", "Customer", "C1", "Value", "O1"));
        final ObjectCache<String> customers = cache("DepCustomers", "Name");
        final ObjectCache<String> orders = SERVICE.attachOrCreateCache(BdmType.TENANTCORE, config("DepOrders", "Name")
                .setObjectBuilder((ctx, doc, tracker) -> {
                    // The customer is resolved in the order's context, so from /au/q1 it finds the
                    // /au customer.
                    final KeyValuePair<String> customer = customers.findKvp(ctx, doc.getString("Customer"));
                    tracker.registerDependency("DepCustomers", customer.getKey(), String.class);
                    return doc.getString("Value") + " for " + customer.getValue();
                }).build());
        final NwContext q1base = ctx("/au/q1", "base");

        final KeyValuePair<String> order = orders.findKvp(q1base, "O1");
        assertEquals("O1 for au C1", order.getValue());
        // The order row sits at _base, but its key carries the customer's tenant /au.
        assertEquals("/au", order.getKey().getTenantId());

        table("DepOrders", row("_base", "base", "Name", "O1", "Customer", "C1", "Value", "O1 v2"));
        // The rewritten order row is not seen, because the cached order is still returned.
        assertEquals("O1 for au C1", orders.find(q1base, "O1"));
        // Invalidating the customer also drops the order entry that depends on it, so the next
        // find rebuilds it from the new row.
        customers.invalidate(q1base, "C1");
        assertEquals("O1 v2 for au C1", orders.find(q1base, "O1"));
    }

    @Test
    void trackingRecordsHitsOnThisThreadUntilStopped() throws Exception {
        table("Tracked", row("_base", "base", "Name", "T1", "Value", "t1"));
        final ObjectCache<String> tracked = cache("Tracked", "Name");
        final NwContext base = ctx("_base", "base");
        SERVICE.startCacheTracking();
        final KeyValuePair<String> t1 = tracked.findKvp(base, "T1");
        // A second hit on the same key adds nothing, because the tracker reports sets.
        tracked.find(base, "T1");
        final CacheAccessTracker tracker = SERVICE.getCacheAccessTracker();
        // Compared by equality with the tracker's entry, built from cache name and type.
        final HitCache hit = new HitCache("Tracked", String.class);
        assertEquals(Set.of(hit), tracker.getHitCaches());
        assertEquals(Set.of(t1.getKey()), tracker.getHitKeys(hit));

        // Seeded with a non-null tracker, so a null afterwards proves the other thread saw none.
        final AtomicReference<CacheAccessTracker> otherThread = new AtomicReference<>(tracker);
        final Thread thread = new Thread(() -> otherThread.set(SERVICE.getCacheAccessTracker()));
        thread.start();
        thread.join();
        assertNull(otherThread.get());
        // After stopping, this thread has no tracker either.
        SERVICE.stopCacheTracking();
        assertNull(SERVICE.getCacheAccessTracker());
    }
}
