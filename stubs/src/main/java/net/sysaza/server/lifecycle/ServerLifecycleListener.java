// Stand-in for the platform's ServerLifecycleListener: told by the host of each server state change.
package net.sysaza.server.lifecycle;

public interface ServerLifecycleListener {

	void transition(ServerLifecycleState oldState, ServerLifecycleState newState);
}
