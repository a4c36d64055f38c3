// Stand-in for the platform's SparseView: the rows of a query ranked on the sparse path.
package net.sysaza.metadata.sparse.sparseview;

import java.util.List;

public interface SparseView {

	boolean hasNext();

	SparseResolvedDocument next();

	List<SparseResolvedDocument> getNullEntries();
}
