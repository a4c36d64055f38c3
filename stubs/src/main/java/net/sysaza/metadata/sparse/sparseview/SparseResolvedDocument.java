// Stand-in for the platform's SparseResolvedDocument: a row, or a path position with no row, and its rank.
package net.sysaza.metadata.sparse.sparseview;

import net.sysaza.metadata.sparse.SparseKey;

import org.bson.Document;

public final class SparseResolvedDocument implements SparseKey {

	private final SparseKey key;
	private final Document object;
	private final int rank;

	SparseResolvedDocument(SparseKey key, Document object, int rank) {
		this.key = key;
		this.object = object;
		this.rank = rank;
	}

	@Override
	public String getTenant() {
		return key.getTenant();
	}

	@Override
	public String getLifecycle() {
		return key.getLifecycle();
	}

	public Document getObject() {
		return object;
	}

	public int getRank() {
		return rank;
	}
}
