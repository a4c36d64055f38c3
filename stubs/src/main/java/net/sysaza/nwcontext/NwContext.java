// Stand-in for the platform's NwContext: a request's zone, tenant and lifecycle, its properties and its commit.
package net.sysaza.nwcontext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.exceptions.NwException;

public class NwContext implements NwBasicContext {

	public interface NwContextListener {
		void afterCommit(NwContext ctx);
	}

	private final String zone;
	private final String tenant;
	private final String lifecycle;
	private final Map<String, Object> properties = new HashMap<>();
	private final List<NwContextListener> listeners = new ArrayList<>();

	public NwContext(String zone, String tenant, String lifecycle) {
		this.zone = zone;
		this.tenant = tenant;
		this.lifecycle = lifecycle;
	}

	public static NwContext getNwContext(NwBasicContext ctx) {
		return ctx instanceof NwContext nwCtx ? nwCtx : new NwContext(ctx.getZone(), ctx.getTenant(), "base");
	}

	@Override
	public String getZone() {
		return zone;
	}

	@Override
	public String getTenant() {
		return tenant;
	}

	public String getLifecycle() {
		return lifecycle;
	}

	/**
	 * Metadata is read in the request's own context here.
	 */
	public NwContext getNwMetadataContext() {
		return this;
	}

	public CloudZones getZoneData() {
		try {
			return NwSystemContext.getSysCtx().getTenantData().getZoneData(zone, true);
		} catch (NwException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public <T> T getProperty(Class<T> type, String name) {
		return type.cast(properties.get(name));
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void removeProperty(String name) {
		properties.remove(name);
	}

	public void addListener(NwContextListener listener) {
		listeners.add(listener);
	}

	public void removeListener(NwContextListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The host's transaction end: every listener hears of it, on a copy since listeners remove
	 * themselves.
	 */
	public void commit() {
		for (NwContextListener listener : new ArrayList<>(listeners)) {
			listener.afterCommit(this);
		}
	}
}
