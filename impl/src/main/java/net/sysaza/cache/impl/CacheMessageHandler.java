/*
 * Receives messages rebuilt by the Redis listener, or null for an unknown type.
 */
package net.sysaza.cache.impl;

public interface CacheMessageHandler {

   void handleMessage( CacheMessageBase msgBase );
}
