// Stand-in for the platform's SparseContext: a walk along a context's sparse path, from its own position.
package net.sysaza.metadata.sparse;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.nwcontext.NwContext;

public final class SparseContext {

	private static final String BASE_LIFECYCLE = "base";

	private final List<SparseKey> path = new ArrayList<>();
	private int position;

	/**
	 * For each tenant from the context's up to the root: the context's lifecycle, then base.
	 */
	public SparseContext(NwContext ctx) {
		for (String tenant : CloudTenants.getTenantPath(ctx.getTenant())) {
			path.add(new SparseKeyImpl(tenant, ctx.getLifecycle()));
			if (!BASE_LIFECYCLE.equals(ctx.getLifecycle())) {
				path.add(new SparseKeyImpl(tenant, BASE_LIFECYCLE));
			}
		}
	}

	public boolean canIncrementFurther() {
		return position + 1 < path.size();
	}

	public SparseKey incrementSparse() {
		return path.get(++position);
	}

	public List<SparseKey> getPath() {
		return path;
	}
}
