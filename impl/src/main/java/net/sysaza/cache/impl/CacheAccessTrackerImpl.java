/*
 * Records which object keys were read from which caches. Keys are grouped in sets under a HitCache
 * made from each cache's name and cached type. recordHit adds to these sets, and the two getters
 * return read-only views of the same live map.
 */
package net.sysaza.cache.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sysaza.cache.CacheAccessTracker;
import net.sysaza.cache.ObjectCacheKey;

class CacheAccessTrackerImpl implements CacheAccessTracker {

   private Map<HitCache,Set<ObjectCacheKey>> hits = new HashMap<>();

   void recordHit( ObjectCacheImplBase cache, ObjectCacheKey key ){
      HitCache hit = new HitCache( cache.getCacheName(), cache.getCachedType() );
      hits.computeIfAbsent( hit, h -> new HashSet<>() ).add( key );
   }

   @Override
   public Set<HitCache> getHitCaches(){
      return Collections.unmodifiableSet( hits.keySet() );
   }

   @Override
   public Set<ObjectCacheKey> getHitKeys( HitCache hitCache ){
      // Asking for a HitCache that was never recorded stores an empty set for it, so it then shows
      // up in getHitCaches as well.
      return Collections.unmodifiableSet( hits.computeIfAbsent( hitCache, k -> new HashSet<>() ));
   }
}
