// Stand-in for the platform's NwDbConnection: the folder named by DataPath, one <Table>.json file per table.
package net.sysaza.nwdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class NwDbConnection implements AutoCloseable {

	private Path folder;

	private NwDbConnection(Path folder) {
		this.folder = folder;
	}

	public static NwDbConnection getConnection(NwContext ctx, BdmType bdmType) throws NwException {
		String dataPath = ConfigProperties.getProperty(String.class, "DataPath", null);
		if (dataPath == null || !Files.isDirectory(Path.of(dataPath))) {
			throw new NwException("Data folder not found: " + dataPath);
		}
		return new NwDbConnection(Path.of(dataPath));
	}

	/**
	 * Every row of a table, as the file holds it now.
	 */
	public static List<Document> readTable(String tableName) throws NwException {
		try (NwDbConnection conn = getConnection(null, null)) {
			return conn.read(tableName);
		}
	}

	public List<Document> read(String tableName) throws NwException {
		if (folder == null) {
			throw new NwException("Connection is closed");
		}
		try {
			String text = Files.readString(folder.resolve(tableName + ".json"));
			return Document.parse("{rows: " + text + "}").getList("rows", Document.class);
		} catch (IOException | RuntimeException ex) {
			throw new NwException("Cannot read table " + tableName, ex);
		}
	}

	@Override
	public void close() {
		folder = null;
	}
}
