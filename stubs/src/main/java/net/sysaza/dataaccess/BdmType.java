// Stand-in for the platform's BdmType: the category of a table, named in TableSchemas.
package net.sysaza.dataaccess;

public enum BdmType {
	TENANTCORE,
	TENANTCOREADMIN,
	COREADMIN,
	CLOUDTENANTADMIN,
	CLOUDCOREADMIN,
	CLOUDADMIN,
	CLOUDAUTH,
	CLOUDAUTHCORE
}
