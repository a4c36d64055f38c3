// Stand-in for the platform's SparseKeyImpl: a tenant and a lifecycle.
package net.sysaza.metadata.sparse;

public record SparseKeyImpl(String tenant, String lifecycle) implements SparseKey {

	@Override
	public String getTenant() {
		return tenant;
	}

	@Override
	public String getLifecycle() {
		return lifecycle;
	}
}
