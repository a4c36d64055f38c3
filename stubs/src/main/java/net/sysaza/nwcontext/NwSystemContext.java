// Stand-in for the platform's NwSystemContext: the server-wide context that gives the tenant data.
package net.sysaza.nwcontext;

import net.sysaza.cloudadmin.TenantData;

public final class NwSystemContext {

	private static final NwSystemContext SYS_CTX = new NwSystemContext();
	private final TenantData tenantData = new TenantData();

	private NwSystemContext() {
	}

	public static NwSystemContext getSysCtx() {
		return SYS_CTX;
	}

	public TenantData getTenantData() {
		return tenantData;
	}
}
