// Stand-in for the platform's SparseResultSet: the rows a sparse read keeps.
package net.sysaza.metadata.sparse.resultset;

public interface SparseResultSet<T> {

	boolean hasNext();

	T next();
}
