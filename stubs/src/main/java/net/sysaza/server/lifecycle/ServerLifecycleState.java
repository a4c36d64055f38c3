// Stand-in for the platform's ServerLifecycleState: the states the example host passes through.
package net.sysaza.server.lifecycle;

public enum ServerLifecycleState {
	STOPPED,
	INITIALIZING
}
