// Stand-in for the platform's NwDbQueryResultSet: the rows a query matched.
package net.sysaza.nwdb;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public final class NwDbQueryResultSet implements AutoCloseable {

	private final List<Document> rows;

	public NwDbQueryResultSet(List<Document> rows) {
		this.rows = new ArrayList<>(rows);
	}

	public List<Document> getRows() {
		return rows;
	}

	@Override
	public void close() {
		rows.clear();
	}
}
