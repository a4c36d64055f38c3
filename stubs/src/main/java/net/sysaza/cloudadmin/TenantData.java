// Stand-in for the platform's tenant data: the base tenant and the zones, read from CloudTenants and CloudZones.
package net.sysaza.cloudadmin;

import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class TenantData {

	public String getBaseTenant() throws NwException {
		for (Document row : NwDbConnection.readTable("CloudTenants")) {
			if (row.get("ParentTenantId") == null) {
				return row.getString("TenantId");
			}
		}
		throw new NwException("No base tenant in CloudTenants");
	}

	public CloudZones getZoneData(String zone, boolean useCache) throws NwException {
		if (zone == null) {
			return null;
		}
		for (Document row : NwDbConnection.readTable("CloudZones")) {
			if (zone.equals(row.getString("ZoneName"))) {
				return new CloudZones(row);
			}
		}
		throw new NwException("Unknown zone: " + zone);
	}
}
