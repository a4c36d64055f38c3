// Stand-in for the platform's SparseKeyFactory: the sparse key of a row, from nwTenantStripe and Lifecycle.
package net.sysaza.metadata.sparse;

import org.bson.Document;

public final class SparseKeyFactory {

	private SparseKeyFactory() {
	}

	public static SparseKey getDocumentSparseKey(Document row) {
		return new SparseKeyImpl(row.getString("nwTenantStripe"), row.getString("Lifecycle"));
	}

	public static SparseKey toSparseKey(Document row) {
		return getDocumentSparseKey(row);
	}
}
