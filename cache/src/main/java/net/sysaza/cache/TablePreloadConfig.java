/*
 * Describes a table to preload by name and category, with an expiry time.
 */
package net.sysaza.cache;

import net.sysaza.dataaccess.BdmType;

public interface TablePreloadConfig {

	long NEVER_EXPIRE = -1;

	String getTableName();

	BdmType getTableCategory();

	/**
	 * Unless overridden, returns NEVER_EXPIRE, which is -1.
	 */
	default long getExpireTime() {
		return NEVER_EXPIRE;
	}
}
