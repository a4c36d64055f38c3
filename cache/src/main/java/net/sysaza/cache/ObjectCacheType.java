/*
 * Kinds of cache placement; ObjectCacheConfig always reports LOCAL.
 */
package net.sysaza.cache;

public enum ObjectCacheType {
	LOCAL,
	DISTRIBUTED
}
