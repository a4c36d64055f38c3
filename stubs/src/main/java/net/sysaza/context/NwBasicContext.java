// Stand-in for the platform's NwBasicContext: the zone and tenant a call runs for.
package net.sysaza.context;

public interface NwBasicContext {

	String getZone();

	String getTenant();
}
