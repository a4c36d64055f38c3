// Stand-in for the platform's SparseRanker: a key's position on a sparse path, lower is better.
package net.sysaza.metadata.sparse;

import java.util.List;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;

public final class SparseRanker {

	private SparseRanker() {
	}

	/**
	 * Only TENANTCORE rows carry a lifecycle, so for other categories the tenant alone places the
	 * key. A key off the path ranks after all of it.
	 */
	public static int evaluateSparse(SparseContext sparseContext, BdmType bdmType, SparseKey key) {
		List<SparseKey> path = sparseContext.getPath();
		for (int i = 0; i < path.size(); i++) {
			if (Objects.equals(path.get(i).getTenant(), key.getTenant())
					&& (bdmType != BdmType.TENANTCORE || Objects.equals(path.get(i).getLifecycle(), key.getLifecycle()))) {
				return i;
			}
		}
		return path.size();
	}
}
