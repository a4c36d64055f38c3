// Stand-in for the platform's SingleSparseResultSetImpl: only the best-ranked row of a query.
package net.sysaza.metadata.sparse.resultset;

import java.util.NoSuchElementException;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.sparse.sparseview.SparseResolvedDocument;
import net.sysaza.metadata.sparse.sparseview.SparseViewImpl;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;

import org.bson.Document;

public final class SingleSparseResultSetImpl implements SparseResultSet<Document> {

	private Document best;

	public SingleSparseResultSetImpl(NwContext ctx, NwDbQueryResultSet resultSet, BdmType bdmType) {
		SparseViewImpl view = new SparseViewImpl(ctx, resultSet, bdmType);
		int bestRank = Integer.MAX_VALUE;
		while (view.hasNext()) {
			SparseResolvedDocument row = view.next();
			if (row.getRank() < bestRank) {
				bestRank = row.getRank();
				best = row.getObject();
			}
		}
	}

	@Override
	public boolean hasNext() {
		return best != null;
	}

	@Override
	public Document next() {
		if (best == null) {
			throw new NoSuchElementException();
		}
		Document row = best;
		best = null;
		return row;
	}
}
