// Stand-in for the platform's CloudZones: one zone's row, with the cache keys of its databases.
package net.sysaza.cloudadmin;

import org.bson.Document;

public final class CloudZones {

	private final Document row;

	CloudZones(Document row) {
		this.row = row;
	}

	public String getZoneName() {
		return row.getString("ZoneName");
	}

	public DbDetls getDbDetlsCore() {
		return new DbDetls(row);
	}

	public DbDetls getDbDetlsCloudRelease() {
		return new DbDetls(row);
	}

	public DbDetls getDbDetlsCloudAuth() {
		return new DbDetls(row);
	}

	public record DbDetls(Document row) {

		public String getCoreCacheKey() {
			return row.getString("CoreCacheKey");
		}

		public String getCloudCacheKey() {
			return row.getString("CloudCacheKey");
		}

		public String getCloudAuthCacheKey() {
			return row.getString("CloudAuthCacheKey");
		}
	}
}
