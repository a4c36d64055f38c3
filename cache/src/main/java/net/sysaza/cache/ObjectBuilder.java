/*
 * Builds a typed object from a BSON Document, given a context and a dependency tracker; may throw
 * NwException.
 */
package net.sysaza.cache;

import net.sysaza.context.NwBasicContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public interface ObjectBuilder<T> {
	
	T build(NwBasicContext nwCtxt, Document doc, DependencyTracker tracker) throws NwException;
}
