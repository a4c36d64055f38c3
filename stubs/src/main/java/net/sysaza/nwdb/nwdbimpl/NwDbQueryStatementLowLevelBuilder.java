// Stand-in for the platform's NwDbQueryStatementLowLevelBuilder: a filtered read of one table file.
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class NwDbQueryStatementLowLevelBuilder {

	private final NwContext ctx;
	private final String tableName;
	private Map<String, NwDataFieldType> fieldTypeMap = Map.of();
	private boolean skipTenancy;
	private boolean skipNateProcessing;
	private boolean streamMode;
	private Document filterCriteria = new Document();

	public NwDbQueryStatementLowLevelBuilder(NwContext ctx, Map.Entry<String, BdmType> table) {
		this.ctx = ctx;
		this.tableName = table.getKey();
	}

	public NwDbQueryStatementLowLevelBuilder setFieldTypeMap(Map<String, NwDataFieldType> fieldTypeMap) {
		this.fieldTypeMap = fieldTypeMap;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
		this.skipTenancy = skipTenancy;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setSkipNateProcessing(boolean skipNateProcessing) {
		this.skipNateProcessing = skipNateProcessing;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setFilterCriteria(Document filterCriteria) {
		this.filterCriteria = filterCriteria;
		return this;
	}

	public NwDbQueryStatementLowLevelBuilder setStreamMode(boolean streamMode) {
		this.streamMode = streamMode;
		return this;
	}

	public Statement build() {
		Document filter = new Document(filterCriteria);
		if (!skipTenancy) {
			filter.put("nwTenantStripe", ctx.getTenant());
		}
		if (!skipNateProcessing) {
			filter.put("nwNateId", NateRecordType.LIVE_NATE_ID);
		}
		return new Statement(tableName, filter, fieldTypeMap);
	}

	/**
	 * Keeps the rows that match every filter term: an equal value, membership of {"$in": [...]}, or
	 * for a null term a missing or null field. Fields typed ID compare by their text.
	 */
	public record Statement(String tableName, Document filter, Map<String, NwDataFieldType> fieldTypeMap) {

		public NwDbQueryResultSet execute(NwDbConnection conn) throws NwException {
			return new NwDbQueryResultSet(conn.read(tableName).stream().filter(this::matches).toList());
		}

		private boolean matches(Document row) {
			for (Map.Entry<String, Object> term : filter.entrySet()) {
				Object value = comparable(term.getKey(), row.get(term.getKey()));
				boolean match = term.getValue() instanceof Document in && in.containsKey("$in")
						? ((List<?>) in.get("$in")).stream().anyMatch(v -> Objects.equals(comparable(term.getKey(), v), value))
						: Objects.equals(comparable(term.getKey(), term.getValue()), value);
				if (!match) {
					return false;
				}
			}
			return true;
		}

		private Object comparable(String field, Object value) {
			return value != null && fieldTypeMap.get(field) == NwDataFieldType.ID ? value.toString() : value;
		}
	}
}
