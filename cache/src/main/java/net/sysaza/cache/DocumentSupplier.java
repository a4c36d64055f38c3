/*
 * Supplies the BSON Document for a cache key within a given context.
 */
package net.sysaza.cache;

import net.sysaza.context.NwBasicContext;

import org.bson.Document;

public interface DocumentSupplier {

	Document getDocument(NwBasicContext context, ObjectCacheKey key);

}
