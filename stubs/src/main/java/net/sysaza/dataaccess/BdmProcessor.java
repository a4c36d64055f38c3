// Stand-in for the platform's BdmProcessor: a table's definition, read through TableSchemasCache.
package net.sysaza.dataaccess;

import net.sysaza.metadata.TableSchemasCache;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public final class BdmProcessor {

	private final BdmType bdmType;

	private BdmProcessor(BdmType bdmType) {
		this.bdmType = bdmType;
	}

	public static BdmProcessor createBdmProcessor(NwContext ctx, String tableName, boolean metadataOnly) throws NwException {
		BdmType type = TableSchemasCache.getTableCategory(tableName);
		if (type == null) {
			throw new NwException("Unknown table: " + tableName);
		}
		return new BdmProcessor(type);
	}

	public BdmType getBdmType() {
		return bdmType;
	}
}
