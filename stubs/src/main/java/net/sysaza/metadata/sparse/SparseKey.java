// Stand-in for the platform's SparseKey: one position on a sparse path, a tenant and a lifecycle.
package net.sysaza.metadata.sparse;

public interface SparseKey {

	String getTenant();

	String getLifecycle();
}
