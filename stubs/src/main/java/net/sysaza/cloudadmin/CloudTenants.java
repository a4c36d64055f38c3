// Stand-in for the platform's CloudTenants: the tenant tree, read from the CloudTenants table.
package net.sysaza.cloudadmin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class CloudTenants {

	private CloudTenants() {
	}

	/**
	 * The rows of every descendant: children, their children, and so on.
	 */
	public static List<Document> getChildTenants(String tenantId) {
		List<Document> rows = readRows();
		List<Document> descendants = new ArrayList<>();
		List<String> parents = new ArrayList<>(List.of(tenantId));
		for (int i = 0; i < parents.size(); i++) {
			for (Document row : rows) {
				if (Objects.equals(row.get("ParentTenantId"), parents.get(i)) && !parents.contains(row.getString("TenantId"))) {
					descendants.add(row);
					parents.add(row.getString("TenantId"));
				}
			}
		}
		return descendants;
	}

	/**
	 * The tenant and its ancestors, nearest first, up to the tenant that has no parent.
	 */
	public static List<String> getTenantPath(String tenantId) {
		List<Document> rows = readRows();
		List<String> path = new ArrayList<>();
		for (String tenant = tenantId; tenant != null && !path.contains(tenant); ) {
			path.add(tenant);
			final String child = tenant;
			tenant = rows.stream().filter(r -> child.equals(r.getString("TenantId")))
					.map(r -> r.getString("ParentTenantId")).filter(Objects::nonNull).findFirst().orElse(null);
		}
		return path;
	}

	private static List<Document> readRows() {
		try {
			return NwDbConnection.readTable("CloudTenants");
		} catch (NwException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
