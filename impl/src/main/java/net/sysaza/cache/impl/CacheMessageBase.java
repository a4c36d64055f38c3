/*
 * Common view of cache messages: the test id and sending host.
 */
package net.sysaza.cache.impl;

interface CacheMessageBase {

   String getTestId();

   String getSourceHost();

}
