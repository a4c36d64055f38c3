// Stand-in for the platform's SparseUtilities: the filter terms that select a context's sparse path.
package net.sysaza.metadata.sparse;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public final class SparseUtilities {

	private SparseUtilities() {
	}

	public static Document getSparseQuery(NwContext ctx, BdmType bdmType) {
		SparseContext sparseContext = new SparseContext(ctx);
		Document query = new Document("nwTenantStripe",
				new Document("$in", sparseContext.getPath().stream().map(SparseKey::getTenant).distinct().toList()));
		if (bdmType == BdmType.TENANTCORE) {
			query.put("Lifecycle",
					new Document("$in", sparseContext.getPath().stream().map(SparseKey::getLifecycle).distinct().toList()));
		}
		return query;
	}
}
