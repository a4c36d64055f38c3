/*
 * Turns any NwBasicContext into an NwContext's metadata context, wrapping it with
 * NwContext.getNwContext first unless it already is an NwContext.
 */
package net.sysaza.cache.impl;

import net.sysaza.context.NwBasicContext;
import net.sysaza.nwcontext.NwContext;

public class CacheContextResolver {

   private CacheContextResolver(){}

   static NwContext resolveContext( NwBasicContext ctxIn ){
      return ( ctxIn instanceof NwContext nwCtxIn ) ? nwCtxIn.getNwMetadataContext()
          : NwContext.getNwContext( ctxIn ).getNwMetadataContext();
   }
}
