// A minimal host for the cache: does the platform server's part of starting it and asking it for objects.
package net.sysaza.cache.example;

import java.util.Arrays;

import net.sysaza.cache.ObjectCache;
import net.sysaza.cache.ObjectCacheConfig;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.lifecycle.ServerLifecycleListener;
import net.sysaza.server.lifecycle.ServerLifecycleState;

/**
 * Usage: ExampleHost zone tenant lifecycle name... (settings as -D system properties, see README).
 */
public final class ExampleHost {

	private ExampleHost() {
	}

	public static void main(String[] args) {
		// Three context parts and at least one name are needed; otherwise the program exits with
		// status 2 before the service is touched.
		if (args.length < 4) {
			System.err.println("usage: ExampleHost <zone> <tenant> <lifecycle> <name>...");
			System.exit(2);
		}
		// The first three arguments are zone, tenant and lifecycle, in that order.
		final NwContext ctx = new NwContext(args[0], args[1], args[2]);
		// The service is moved from STOPPED to INITIALIZING as a lifecycle listener before any
		// cache is requested; StartTest shows the cache channel has a subscriber after this
		// transition.
		final ObjectCacheService service = ObjectCacheService.getService();
		((ServerLifecycleListener) service).transition(ServerLifecycleState.STOPPED, ServerLifecycleState.INITIALIZING);

		// Each object joins the row's Name and Price, so a row with Name Tea and Price 3 becomes
		// "Tea at 3".
		final ObjectCache<String> products = service.attachOrCreateCache(ctx, new ObjectCacheConfig.Builder<String>()
				.setType(String.class)
				.setCacheName("Products")
				.setTableName("Products")
				.setNameField("Name")
				.setObjectBuilder((nwCtx, doc, tracker) -> doc.getString("Name") + " at " + doc.getString("Price"))
				.build());

		System.out.println("Tenant " + ctx.getTenant() + ", lifecycle " + ctx.getLifecycle() + ":");
		for (String name : Arrays.asList(args).subList(3, args.length)) {
			final ObjectCache.KeyValuePair<String> found = products.findKvp(ctx, name);
			// findKvp returns a pair with a null value on a miss instead of throwing, and the
			// key's tenant can be an ancestor of the one asked for.
			System.out.println(found.getValue() == null ? "  " + name + ": not found"
					: "  " + name + ": " + found.getValue() + " (row of tenant " + found.getKey().getTenantId()
							+ ", lifecycle " + found.getKey().getLifecycle() + ")");
		}
		// System.exit ends the process regardless of any threads the service started.
		System.exit(0);
	}
}
