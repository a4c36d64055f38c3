/*
 * Starts the service through its server lifecycle transition, then checks that the cache channel
 * has a subscriber and that a cache created afterwards serves objects. It also checks that a redis
 * service built with no Redis location set publishes nothing and raises no error.
 */
package net.sysaza.cache.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.lettuce.core.cluster.RedisClusterClient;

import net.sysaza.cache.ObjectCache;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.lifecycle.ServerLifecycleListener;
import net.sysaza.server.lifecycle.ServerLifecycleState;
import net.sysaza.utilities.ConfigProperties;

import org.junit.jupiter.api.Test;

class StartTest extends CacheTestSupport {

    @Test
    void hostStartsTheServiceWhichSubscribesAndFindsObjects() throws Exception {
        table("Start", row("_base", "base", "Name", "S1", "Value", "base S1"));
        final ObjectCacheService service = ObjectCacheService.getService();
        ((ServerLifecycleListener) service).transition(ServerLifecycleState.STOPPED, ServerLifecycleState.INITIALIZING);

        final RedisClusterClient client = RedisClusterClient.create(ConfigProperties.getDistCachePath());
        try (var conn = client.connect()) {
            // PUBSUB NUMSUB counts subscribers across the whole cluster, so only a lower bound is
            // checked.
            assertTrue(conn.sync().pubsubNumsub(CHANNEL).get(CHANNEL) >= 1);
        } finally {
            client.shutdown();
        }

        final NwContext ctx = new NwContext("zone1", "/au", "process");
        final ObjectCache<String> cache = service.attachOrCreateCache(ctx, config("Start", "Name").build());
        // Falls back from /au in process to the _base row in base.
        assertEquals("base S1", cache.get(ctx, "S1"));
    }

    @Test
    void withoutRedisNothingIsPublished() {
        // Removed for this test and restored in finally, so the tests that follow still reach
        // Redis.
        final String url = System.clearProperty("DistCachePath");
        try {
            // Any message that reaches this callback fails the test.
            final CacheRedisService local = new CacheRedisService(message -> fail());
            local.initialize();
            // With no path configured, publishing must return without delivering anything.
            local.publishMessage(new CacheMessageCacheOp().setOpType(CacheMessageCacheOp.CacheOperationType.InvalidateAll));
        } finally {
            System.setProperty("DistCachePath", url);
        }
    }
}
