/*
 * Tests each way a cache can be invalidated: calls on one cache, service-wide calls that reach
 * every cache, table operations applied when the context commits, messages arriving from other
 * hosts on the Redis channel, and listener callbacks. Most checks refill a cache with fill, run
 * one invalidation, compare held against the entries expected to survive, and then wait on the
 * shared channel for the message that the invalidation published, matched by its opType. A single
 * Channel is opened for the whole class and closed once all tests have run.
 */
package net.sysaza.cache.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cache.ObjectCacheKey;
import net.sysaza.cache.ObjectCacheService.TableOperationType;
import net.sysaza.cache.impl.CacheMessageCacheOp.CacheOperationType;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class InvalidationTest extends CacheTestSupport {

    /**
     * Static so that one subscription covers every test; closeChannel closes it.
     */
    private static final Channel channel = new Channel();
    private final NwContext eu = ctx("/eu", "base");

    @AfterAll
    static void closeChannel() {
        channel.close();
    }

    /**
     * Refilling first means each check starts from all ten entries, not from the previous check's
     * leftovers; the published message is awaited only after the state assertion.
     */
    private static void check(ObjectCacheImplBase<String> cache, Runnable invalidation, String opType, Set<String> left)
            throws Exception {
        fill(cache);
        invalidation.run();
        assertEquals(left, held(cache), opType);
        channel.await(msg -> opType.equals(msg.getString("opType")));
    }

    /**
     * Builds the channel format by hand: an outer document with the message's class name and the
     * message serialised as JSON text.
     */
    private static String wrap(CacheMessageBase message) throws Exception {
        return NwDataUtils.objectToDocument(new CacheMessageWrapper(message.getClass().getName(),
                NwDataUtils.objectToDocument(message).toJson())).toJson();
    }

    @Test
    void invalidatingOneCacheRemovesWhatItNamesAndPublishes() throws Exception {
        final ObjectCacheImplBase<String> cache = filled("InvOne");
        // Invalidating name A from /eu removes A at every tenant and in zone2, leaving only the
        // four B entries.
        check(cache, () -> cache.invalidate(eu, "A"), "InvalidateOneByName",
                Set.of("_base B", "/au B", "/au/q1 B", "/eu B"));
        // Multi-key Name B removes every B entry, leaving the six A entries.
        check(cache, () -> cache.invalidateMultiKey(eu, Map.of("Name", "B")), "InvalidateOneByMultiKeys",
                allBut("_base B", "/au B", "/au/q1 B", "/eu B"));
        // Tenant /au also removes its child /au/q1 and the zone2 /au entry, but not zone2 _base A.
        check(cache, () -> cache.invalidateByTenant(eu, "/au"), "InvalidateOneByTenant",
                allBut("/au A", "/au B", "/au/q1 A", "/au/q1 B", "zone2 /au A"));
        // For _base, every zone1 entry goes, while both zone2 entries stay.
        check(cache, () -> cache.invalidateByTenant(eu, "_base"), "InvalidateOneByTenant",
                Set.of("zone2 /au A", "zone2 _base A"));
        // Zone2 removes exactly its two entries.
        check(cache, () -> cache.invalidateByZone(eu, "zone2"), "InvalidateOneByZone", allBut("zone2 /au A", "zone2 _base A"));
        // Adding the zone narrows the /au removal to zone1, so zone2 /au A survives, unlike the
        // tenant-only call.
        check(cache, () -> cache.invalidateByTenantAndZone("/au", "zone1"), "InvalidateOneByTenantAndZone",
                allBut("/au A", "/au B", "/au/q1 A", "/au/q1 B"));
        check(cache, cache::invalidateAll, "InvalidateOne", Set.of());
        // An unknown zone raises FAILED_TO_INVALIDATE_CACHE instead of removing nothing.
        assertEquals(NwCacheRuntimeException.ErrorCode.FAILED_TO_INVALIDATE_CACHE, assertThrows(
                NwCacheRuntimeException.class, () -> cache.invalidateByZone(eu, "noSuchZone")).getErrorCode());
    }

    @Test
    void invalidatingEveryCacheReachesEachCacheAndPublishes() throws Exception {
        final ObjectCacheImplBase<String> first = filled("EveryFirst");
        final ObjectCacheImplBase<String> second = filled("EverySecond");
        // The survivors of the /au, zone1 removal, reused to check the second cache.
        final Set<String> auGone = allBut("/au A", "/au B", "/au/q1 A", "/au/q1 B");
        check(first, () -> SERVICE.invalidateAllByTenant(eu, "/au"), "InvalidateAllByTenant", allBut("/au A", "/au B",
                "/au/q1 A", "/au/q1 B", "zone2 /au A"));
        check(first, () -> SERVICE.invalidateAllByZone(eu, "zone2"), "InvalidateAllByZone",
                allBut("zone2 /au A", "zone2 _base A"));
        // The second cache is refilled so that the next service call's effect on it can be checked
        // as well.
        fill(second);
        check(first, () -> SERVICE.invalidateAllByTenantAndZone("/au", "zone1"), "InvalidateAllByTenantAndZone", auGone);
        assertEquals(auGone, held(second));
        fill(second);
        // Scoped to table EveryFirst, so the first cache loses its /au zone1 entries while the
        // second keeps all ten.
        check(first, () -> SERVICE.invalidateAllInTableByTenantAndZone("EveryFirst", "/au", "zone1"),
                "InvalidateAllInTableByTenantAndZone", auGone);
        assertEquals(ALL, held(second));
        // A different server name leaves both caches untouched; testServer, All and null each
        // empty the first cache.
        check(first, () -> SERVICE.invalidateAllByServer(eu, "otherServer"), "InvalidateAllByServer", ALL);
        for (String server : new String[] {"testServer", "All", null}) {
            check(first, () -> SERVICE.invalidateAllByServer(eu, server), "InvalidateAllByServer", Set.of());
        }

        // invalidateAll also reloads the table schemas.
        assertThrows(NwCacheRuntimeException.class, () -> SERVICE.attachOrCreateCache(eu, config("LateEvery", "Name").build()));
        // The entry is written before invalidateAll so that the schema reload it triggers includes
        // LateEvery, and the create at the end then succeeds.
        addSchema("LateEvery");
        fill(second);
        check(first, () -> SERVICE.invalidateAll(eu), "InvalidateAll", Set.of());
        assertEquals(Set.of(), held(second));
        SERVICE.attachOrCreateCache(eu, config("LateEvery", "Name").build());
    }

    @Test
    void tableOperationsApplyAtCommitAndArePublishedOnce() throws Exception {
        final ObjectCacheImplBase<String> plain = filled("TableOps");
        final NwContext au = ctx("/au", "base");
        // The change to the /au row A is held on the context and not applied yet.
        SERVICE.notifyTableOperation(au, TableOperationType.UPDATE, BdmType.TENANTCORE, "TableOps", List.of("Name"),
                row("/au", "base", "Name", "A", "Value", "changed"));
        assertEquals(ALL, held(plain));
        au.commit();
        // After commit, only the zone1 /au A entry goes; /au/q1 A and zone2 /au A stay.
        assertEquals(allBut("/au A"), held(plain));
        channel.await(msg -> "TableOps".equals(msg.getString("tableName")));
        // After the one TableOps message, polls repeatedly with a 500 ms wait each time to show
        // that no second copy was published.
        for (Document msg; (msg = channel.received.poll(500, TimeUnit.MILLISECONDS)) != null; ) {
            assertNotEquals("TableOps", msg.getString("tableName"));
        }

        // A key field holding a number names the entry of its text.
        table("TableOpsNumbered", row("/au", "base", "Name", "7", "Value", "seven"));
        final ObjectCacheImplBase<String> numbered = cache("TableOpsNumbered", "Name");
        final ObjectCacheKey seven = numbered.findKvp(au, "7").getKey();
        // Name is given as the integer 7, yet the entry cached under the text "7" must go.
        SERVICE.notifyTableOperation(au, TableOperationType.UPDATE, BdmType.TENANTCORE, "TableOpsNumbered",
                List.of("Name"), row("/au", "base").append("Name", 7));
        au.commit();
        assertFalse(numbered.containsKey(seven));

        // A cache that others depend on also drops the changed record's entries below it.
        final ObjectCacheImplBase<String> depended = filled("TableOpsDepended");
        table("TableOpsDependent", row("_base", "base", "Name", "D1", "Value", "D1"));
        SERVICE.attachOrCreateCache(BdmType.TENANTCORE, config("TableOpsDependent", "Name").setObjectBuilder((ctx, doc, tracker) -> {
            // Each D1 object registers, as its dependency, the A entry of TableOpsDepended
            // resolved for the caller's context; from /au, that is the /au A key.
            tracker.registerDependency("TableOpsDepended", depended.findKvp(ctx, "A").getKey(), String.class);
            return doc.getString("Value");
        }).build()).find(au, "D1");
        SERVICE.notifyTableOperation(au, TableOperationType.INSERT, BdmType.TENANTCORE, "TableOpsDepended",
                List.of("Name"), row("/au", "base", "Name", "A"));
        au.commit();
        // /au A and its child /au/q1 A go, while zone2 /au A and the A entries of other tenants
        // stay.
        assertEquals(allBut("/au A", "/au/q1 A"), held(depended));

        // A record without its lifecycle or its key cannot name an entry: the cache is cleared.
        for (Document incomplete : List.of(new Document("Name", "A"), row("/au", "base", "Other", "A"))) {
            fill(plain);
            // The first document lacks tenant stripe and lifecycle; the second has both but no
            // Name field.
            SERVICE.notifyTableOperation(au, TableOperationType.DELETE, BdmType.TENANTCORE, "TableOps", List.of("Name"), incomplete);
            au.commit();
            assertEquals(Set.of(), held(plain));
        }

        // A TableSchemas row reloads that table's schema.
        assertThrows(NwCacheRuntimeException.class, () -> SERVICE.attachOrCreateCache(au, config("LateTableOps", "Name").build()));
        addSchema("LateTableOps");
        // A COREADMIN TableSchemas insert naming the table makes the new schema usable once the
        // context commits, without an invalidateAll.
        SERVICE.notifyTableOperation(au, TableOperationType.INSERT, BdmType.COREADMIN, "TableSchemas",
                List.of("TableName"), new Document("TableName", "LateTableOps"));
        au.commit();
        SERVICE.attachOrCreateCache(au, config("LateTableOps", "Name").build());
    }

    @Test
    void messagesFromOtherServersAreApplied() throws Exception {
        final ObjectCacheImplBase<String> cache = filled("Remote");
        // Imitates another host's table operation for the /au row A in zone1; it should remove the
        // same single entry that a local commit would.
        channel.publish(wrap(new CacheMessageTableOp().setTableName("Remote").setDbKey("zone1-core")
                .setMultiKeys(Map.of("Name", "A")).setTenantId("/au").setLifecycle("base")
                .setOpType(TableOperationType.UPDATE).setSourceZone("zone1").setSourceHost("otherHost")));
        // Delivery is asynchronous, so the test polls instead of asserting once.
        eventually(() -> held(cache).equals(allBut("/au A")));

        // Every cache operation type, sent with these same fields, must at least remove /au A; the
        // fill before each one restores it.
        for (CacheOperationType opType : CacheOperationType.values()) {
            fill(cache);
            channel.publish(wrap(new CacheMessageCacheOp().setOpType(opType).setBaseCacheName("Remote")
                    .setObjClassName(String.class.getName()).setMultiKeys(Map.of("Name", "A")).setTenantId("/au")
                    .setZone("zone1").setTable("Remote").setSourceHost("otherHost")));
            eventually(() -> !held(cache).contains("/au A"));
        }
        // The cache must be empty after the loop, so some of these messages clear more than /au A.
        eventually(() -> held(cache).isEmpty());

        // Its own messages, and messages that cannot be read, change nothing and stop nothing.
        fill(cache);
        final CacheMessageCacheOp all = new CacheMessageCacheOp().setOpType(CacheOperationType.InvalidateAll);
        // An InvalidateAll stamped with this machine's host name counts as this server's own
        // message, and the unchanged A entries show that it was not applied.
        channel.publish(wrap(all.setSourceHost(InetAddress.getLocalHost().getHostName())));
        channel.publish("not a message");
        channel.publish(new Document("msgType", "NoSuchType").append("msgData", "{}").toJson());
        // Sent last with no tenant, it removes B at every tenant; its effect shows that the
        // listener kept processing after the messages before it.
        channel.publish(wrap(new CacheMessageCacheOp().setOpType(CacheOperationType.InvalidateOneByName)
                .setBaseCacheName("Remote").setObjClassName(String.class.getName()).setMultiKeys(Map.of("Name", "B"))
                .setZone("zone1").setSourceHost("otherHost")));
        eventually(() -> held(cache).equals(allBut("_base B", "/au B", "/au/q1 B", "/eu B")));
    }

    @Test
    void listenersHearEachEntryTheirCacheInvalidates() throws Exception {
        final ObjectCacheImplBase<String> cache = filled("Listened");
        final ObjectCacheImplBase<String> other = filled("NotListened");
        final List<ObjectCacheKey> heard = new CopyOnWriteArrayList<>();
        SERVICE.registerCacheListener("Listened", heard::add);
        cache.invalidate(eu, "A");
        // A different cache, so clearing it must not reach the Listened listener.
        other.invalidateAll();
        final Set<String> heardEntries = new TreeSet<>();
        heard.forEach(key -> heardEntries.add(describe(key)));
        assertEquals(Set.of("_base A", "/au A", "/au/q1 A", "/eu A", "zone2 /au A", "zone2 _base A"), heardEntries);
        // Six calls for six removed A entries, with none heard twice.
        assertEquals(6, heard.size());
        assertTrue(held(cache).contains("/eu B"));
        // Registering on an unknown cache name fails with UNKNOWN_CACHE_NAME.
        assertEquals(NwCacheRuntimeException.ErrorCode.UNKNOWN_CACHE_NAME, assertThrows(NwCacheRuntimeException.class,
                () -> SERVICE.registerCacheListener("NoSuchCache", heard::add)).getErrorCode());
    }
}
