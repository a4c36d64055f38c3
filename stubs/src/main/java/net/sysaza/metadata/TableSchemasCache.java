// Stand-in for the platform's TableSchemasCache: each table's category, read from the TableSchemas table.
package net.sysaza.metadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class TableSchemasCache {

	private static final Map<String, BdmType> categories = new ConcurrentHashMap<>();
	private static volatile boolean loaded;

	private TableSchemasCache() {
	}

	public static synchronized void loadCache() {
		try {
			Map<String, BdmType> read = new ConcurrentHashMap<>();
			for (Document row : NwDbConnection.readTable("TableSchemas")) {
				read.put(row.getString("TableName"), BdmType.valueOf(row.getString("TableCategory")));
			}
			categories.clear();
			categories.putAll(read);
			loaded = true;
		} catch (NwException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static synchronized void reload(String tableName, String tenantId, String zone) throws NwException {
		categories.remove(tableName);
		for (Document row : NwDbConnection.readTable("TableSchemas")) {
			if (tableName.equals(row.getString("TableName"))) {
				categories.put(tableName, BdmType.valueOf(row.getString("TableCategory")));
			}
		}
	}

	public static BdmType getTableCategory(String tableName) {
		if (!loaded) {
			loadCache();
		}
		return categories.get(tableName);
	}
}
