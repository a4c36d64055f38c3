/*
 * Test helpers that write JSON table files into the directory named by the DataPath system
 * property, create caches over those tables through the shared service, and report which entries a
 * cache holds. filled writes rows A and B for each of four tenants, then fill looks each one up
 * from its own tenant and looks A up once more from /au in zone2, which yields the ten entries in
 * ALL. held probes the sixteen keys those lookups could make (two zones, four tenants, two names)
 * and names the present ones with describe, so tests compare sets of short strings. Channel
 * connects to the Redis cluster at the distributed cache path to watch and inject messages on the
 * cache's channel.
 */
package net.sysaza.cache.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.pubsub.StatefulRedisClusterPubSubConnection;
import io.lettuce.core.pubsub.RedisPubSubAdapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sysaza.cache.ObjectCacheConfig;
import net.sysaza.cache.ObjectCacheKey;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;

/**
 * Shared by the cache tests: contexts, table files in DataPath, caches over them, and a client of
 * the cache's Redis channel.
 */
abstract class CacheTestSupport {

    /**
     * The service as returned when the class loads; every helper creates and attaches caches
     * through it.
     */
    static final ObjectCacheService SERVICE = ObjectCacheService.getService();
    /**
     * The channel name ends in the test id, so runs with different ids publish on different
     * channels.
     */
    static final String CHANNEL = "nwCacheMgt_" + ConfigProperties.getTestId();
    /**
     * /au/q1 sits under /au; in LookupTest, a lookup from /au/q1 that has no row of its own
     * resolves to the /au row.
     */
    static final List<String> TENANTS = List.of("_base", "/au", "/au/q1", "/eu");

    static NwContext ctx(String tenant, String lifecycle) {
        return new NwContext("zone1", tenant, lifecycle);
    }

    /**
     * fields alternate name and value, so row("/au", "base", "Name", "A", "Value", "A/au") adds
     * Name A and Value A/au after the tenant stripe, lifecycle and live nate id; an odd count
     * throws at the last name.
     */
    static Document row(String tenant, String lifecycle, String... fields) {
        final Document row = new Document("nwTenantStripe", tenant).append("Lifecycle", lifecycle)
                .append("nwNateId", NateRecordType.LIVE_NATE_ID);
        for (int i = 0; i < fields.length; i += 2) {
            row.append(fields[i], fields[i + 1]);
        }
        return row;
    }

    /**
     * Replaces the whole name.json file with a JSON array of the rows, so calling it again
     * discards every earlier row.
     */
    static void table(String name, Document... rows) throws IOException {
        Files.writeString(Path.of(System.getProperty("DataPath"), name + ".json"),
                Arrays.stream(rows).map(Document::toJson).collect(Collectors.joining(",", "[", "]")));
    }

    /**
     * Requires the trimmed file to end with the array's closing bracket and to hold at least one
     * entry, because the new TENANTCORE entry is spliced in with a leading comma after the last
     * character is cut.
     */
    static void addSchema(String tableName) throws IOException {
        final Path schemas = Path.of(System.getProperty("DataPath"), "TableSchemas.json");
        final String text = Files.readString(schemas).trim();
        Files.writeString(schemas, text.substring(0, text.length() - 1)
                + ", {\"TableName\": \"" + tableName + "\", \"TableCategory\": \"TENANTCORE\"}]");
    }

    /**
     * A config over the table of the same name, building each object from the row's Value.
     */
    static ObjectCacheConfig.Builder<String> config(String name, String... keys) {
        // The table and the cache share the name, and the given keys become the multi-key fields;
        // LookupTest shows that build rejects an empty key list.
        return new ObjectCacheConfig.Builder<String>().setType(String.class).setCacheName(name).setTableName(name)
                .setMultiKeys(List.of(keys)).setObjectBuilder((ctx, doc, tracker) -> doc.getString("Value"));
    }

    /**
     * The cast exposes implementation methods such as containsKey, size and the uncached lookups;
     * it throws if the service returns any other cache class.
     */
    static ObjectCacheImplBase<String> cache(String name, String... keys) {
        return (ObjectCacheImplBase<String>) SERVICE.attachOrCreateCache(BdmType.TENANTCORE, config(name, keys).build());
    }

    /**
     * A cache keyed by Name over rows A and B at every tenant, each looked up once from its own
     * tenant, and A once more from /au in zone2: the entries of ALL.
     */
    static ObjectCacheImplBase<String> filled(String name) throws IOException {
        // Eight rows in lifecycle base, each with Value made of name and tenant, for example
        // "A/au" or "B_base".
        table(name, TENANTS.stream().flatMap(t -> List.of("A", "B").stream()
                .map(n -> row(t, "base", "Name", n, "Value", n + t))).toArray(Document[]::new));
        final ObjectCacheImplBase<String> cache = cache(name, "Name");
        fill(cache);
        return cache;
    }

    static void fill(ObjectCacheImplBase<String> cache) {
        // Eight zone1 lookups, one per tenant and name, each resolving to its own tenant's row.
        TENANTS.forEach(t -> List.of("A", "B").forEach(n -> cache.find(ctx(t, "base"), n)));
        // Per ALL, this one lookup leaves two entries: "zone2 /au A" and "zone2 _base A".
        cache.find(new NwContext("zone2", "/au", "base"), "A");
    }

    // The zone2 lookup also caches the base row it read on the way.
    static final Set<String> ALL = Set.of("_base A", "_base B", "/au A", "/au B", "/au/q1 A", "/au/q1 B", "/eu A",
            "/eu B", "zone2 /au A", "zone2 _base A");

    /**
     * Zone2 entries are told apart by a db key that starts with zone2; for example, the zone2
     * lookup of A from /au is described as "zone2 /au A".
     */
    static String describe(ObjectCacheKey key) {
        return (key.getDbKey().startsWith("zone2") ? "zone2 " : "") + key.getTenantId() + " "
                + key.getMultiKeys().get("Name");
    }

    /**
     * Which of the entries that fill makes the cache still holds, as describe names them.
     */
    static Set<String> held(ObjectCacheImplBase<?> cache) {
        // A TreeSet keeps the names sorted, so failing assertions print them in a stable order;
        // equality is still set equality.
        final Set<String> held = new TreeSet<>();
        for (String zone : List.of("zone1", "zone2")) {
            for (String tenant : TENANTS) {
                for (String name : List.of("A", "B")) {
                    // Builds the key that a lookup of this zone, tenant and name in lifecycle base
                    // would cache, then tests only for its presence.
                    final ObjectCacheKeyImpl key = CacheUtils.buildCacheKeyFromNameSparse(
                            new NwContext(zone, tenant, "base"), BdmType.TENANTCORE, "base", tenant, "Name", name);
                    if (cache.containsKey(key)) {
                        held.add(describe(key));
                    }
                }
            }
        }
        return held;
    }

    /**
     * ALL minus the named entries; for example, allBut("/au A") has nine.
     */
    static Set<String> allBut(String... removed) {
        final Set<String> rest = new TreeSet<>(ALL);
        rest.removeAll(List.of(removed));
        return rest;
    }

    /**
     * Polls up to 100 times, 50 ms apart, for about five seconds, then asserts once more so that a
     * condition that never holds fails the test.
     */
    static void eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A subscriber and publisher on the cache channel; each message received is queued as its
     * msgData document, with its msgType added.
     */
    static final class Channel implements AutoCloseable {
        /**
         * Filled from the Redis listener callback and drained by await or directly by tests.
         */
        final BlockingQueue<Document> received = new LinkedBlockingQueue<>();
        private final RedisClusterClient client = RedisClusterClient.create(ConfigProperties.getDistCachePath());
        private final StatefulRedisClusterPubSubConnection<String, String> sub = client.connectPubSub();
        private final StatefulRedisClusterConnection<String, String> pub = client.connect();

        Channel() {
            sub.addListener(new RedisPubSubAdapter<>() {
                @Override
                public void message(String channel, String message) {
                    try {
                        // Each message is a wrapper whose msgData is itself JSON text that is
                        // parsed a second time; text that fails to parse is dropped by the catch.
                        final Document wrapper = Document.parse(message);
                        received.add(Document.parse(wrapper.getString("msgData")).append("msgType", wrapper.getString("msgType")));
                    } catch (RuntimeException ex) {
                        // not a cache message
                    }
                }
            });
            // The synchronous subscribe completes before the constructor returns, so messages
            // published afterwards are received.
            sub.sync().subscribe(CHANNEL);
        }

        Document await(Predicate<Document> wanted) throws InterruptedException {
            // Each poll waits up to five seconds; non-matching messages are consumed and
            // discarded, so a later await cannot see them.
            for (Document msg; (msg = received.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (wanted.test(msg)) {
                    return msg;
                }
            }
            throw new AssertionError("no such message on " + CHANNEL);
        }

        void publish(String message) {
            pub.sync().publish(CHANNEL, message);
        }

        @Override
        public void close() {
            // Both connections are closed before the client they came from is shut down.
            sub.close();
            pub.close();
            client.shutdown();
        }
    }
}
