// Stand-in for the platform's SparseViewImpl: every row with its rank, and the better positions that have no row.
package net.sysaza.metadata.sparse.sparseview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.sparse.SparseContext;
import net.sysaza.metadata.sparse.SparseKey;
import net.sysaza.metadata.sparse.SparseKeyFactory;
import net.sysaza.metadata.sparse.SparseRanker;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;

import org.bson.Document;

public final class SparseViewImpl implements SparseView {

	private final Iterator<SparseResolvedDocument> rows;
	private final List<SparseResolvedDocument> nullEntries = new ArrayList<>();

	/**
	 * The null entries are the path positions that rank better than the best row read; with no
	 * row read, the context's own position.
	 */
	public SparseViewImpl(NwContext ctx, NwDbQueryResultSet resultSet, BdmType bdmType) {
		SparseContext sparseContext = new SparseContext(ctx);
		List<SparseResolvedDocument> ranked = new ArrayList<>();
		for (Document row : resultSet.getRows()) {
			SparseKey key = SparseKeyFactory.getDocumentSparseKey(row);
			ranked.add(new SparseResolvedDocument(key, row, SparseRanker.evaluateSparse(sparseContext, bdmType, key)));
		}
		List<SparseKey> path = sparseContext.getPath();
		int best = ranked.stream().mapToInt(SparseResolvedDocument::getRank).min().orElse(1);
		for (int i = 0; i < best && i < path.size(); i++) {
			// Positions that differ only by an ignored lifecycle count once.
			if (SparseRanker.evaluateSparse(sparseContext, bdmType, path.get(i)) == i) {
				nullEntries.add(new SparseResolvedDocument(path.get(i), null, i));
			}
		}
		rows = ranked.iterator();
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public SparseResolvedDocument next() {
		return rows.next();
	}

	@Override
	public List<SparseResolvedDocument> getNullEntries() {
		return nullEntries;
	}
}
