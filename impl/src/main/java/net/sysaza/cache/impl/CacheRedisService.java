/*
 * Links this server's caches to other servers through Redis cluster publish/subscribe. initialize
 * opens one client with two connections. Messages arriving on the subscribing connection are
 * rebuilt by its listener and passed to the CacheMessageHandler. publishMessage sends on the
 * publishing connection, and shutdown closes all three. Both sides use one channel name fixed at
 * construction, so only servers on the same channel see each other's messages. Without a
 * configured Redis URL nothing connects, and publishing does nothing.
 */
package net.sysaza.cache.impl;

import io.lettuce.core.RedisURI;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.pubsub.StatefulRedisClusterPubSubConnection;
import io.lettuce.core.pubsub.RedisPubSubAdapter;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

final class CacheRedisService {

   private static final String REDIS_CHANNEL_BASE = "nwCacheMgt_";
   private final AtomicBoolean isInitialized = new AtomicBoolean( false );

   private final String redisChannel;
   private final CacheMessageHandler messageHandler;
   private RedisClusterClient redisClient = null;
   private StatefulRedisClusterPubSubConnection<String,String> subConnection = null;
   private StatefulRedisClusterConnection<String,String> pubConnection = null;

   CacheRedisService( @NonNull CacheMessageHandler handler ){
      Objects.requireNonNull( handler, "CacheMessageHandler can not be null" );
      messageHandler = handler;

      // Test runs append the configured test id, so id "t1" gives "nwCacheMgt_t1", while other
      // runs share "nwCacheMgt_Live"; test traffic thus stays off the live channel.
      if( ConfigProperties.getIsTest() ){
         redisChannel = REDIS_CHANNEL_BASE + ConfigProperties.getTestId();
      }
      else { redisChannel = REDIS_CHANNEL_BASE + "Live";}
   }

   synchronized void initialize(){

      // Only the first successful call connects. The flag is set after the try block, so a failed
      // attempt, which throws, leaves it false and a later call tries again. An empty Redis URL
      // still sets the flag, after which later calls do nothing.
      if( !isInitialized.get() ){
         try{
            String redisUri = ConfigProperties.getDistCachePath();
            if( !StringUtils.isEmpty( redisUri ) ){
               NwServerLogger.startup( String.format( "CacheService initializing Redis connection to %s", redisUri ));
               redisClient = RedisClusterClient.create( RedisURI.create( redisUri ));

               createSubscribeConnection();
               createPublishConnection();
            }
            else { NwServerLogger.warning( "Redis URL not specified, caches may be out of sync" );}
         }
         catch( Exception ex ){
            NwServerLogger.fatal( "CacheService failed to connect to Redis", ex );
            // Shutting the client down also closes any connection it opened, so a retry leaks none.
            if( redisClient != null ){
               redisClient.shutdown();
               redisClient = null;
            }
            throw new NwCacheRuntimeException( ex, NwCacheRuntimeException.ErrorCode.REDIS_CONNECT_FAILED );
         }
      }
      isInitialized.set( true );
   }

   synchronized void shutdown(){
      // isInitialized is not reset here, so calling initialize after shutdown does not reconnect.
      if( isInitialized.get() ){
         if( subConnection != null ){
            subConnection.close();
            subConnection = null;
         }
         if( pubConnection != null ){
            pubConnection.close();
            pubConnection = null;
         }
         if( redisClient != null ){
            redisClient.shutdown();
            redisClient = null;
         }
      }
   }

   private void createSubscribeConnection(){
      subConnection = redisClient.connectPubSub();
      // The listener is attached before the subscribe command is sent, so it is in place for the
      // first message delivered. Since this server subscribes to the channel it publishes on, its
      // own messages arrive here too.
      subConnection.addListener( new CacheRedisListener( messageHandler ));
      subConnection.async().subscribe( redisChannel );
   }

   private void createPublishConnection(){
      pubConnection = redisClient.connect();
   }

   /**
    * The message is serialized twice: once on its own, then inside a wrapper with its class name.
    * Publishing is async, so only serialization errors are thrown here, as CACHE_MSG_SEND_FAILED.
    * With no Redis URL there is no connection, and nothing is published.
    */
   void publishMessage( @NonNull CacheMessageBase message ){
      Objects.requireNonNull( message, "Redis message can not be null" );
      if( pubConnection == null ){
         return;
      }
      try{
         // The full class name is what the listener matches to choose CacheMessageCacheOp or
         // CacheMessageTableOp, so sender and receiver must have these classes under the same
         // names.
         String msgType = message.getClass().getName();
         String msgData = NwDataUtils.objectToDocument( message ).toJson();
         CacheMessageWrapper wrapper = new CacheMessageWrapper( msgType, msgData );
         String json = NwDataUtils.objectToDocument( wrapper ).toJson();
         pubConnection.async().publish( redisChannel, json );
      }
      catch( NwException ex ){
         NwCacheRuntimeException exception = new NwCacheRuntimeException( ex,
             NwCacheRuntimeException.ErrorCode.CACHE_MSG_SEND_FAILED );
         NwServerLogger.error( "CacheService Redis send failed", exception );
         throw exception;
      }
   }

   private static class CacheRedisListener extends RedisPubSubAdapter<String,String> {

      private final CacheMessageHandler handler;

      CacheRedisListener( CacheMessageHandler handler ){
         this.handler = handler;
      }

      @Override
      public void message( String channel, String message ){
         try{
            // Empty payloads are dropped without calling the handler.
            if( !StringUtils.isEmpty( message ) ){
               NwServerLogger.trace( () -> String.format(  "Redis message received: %s", message ));
               CacheMessageWrapper wrapper =
                    NwDataUtils.documentToObject( CacheMessageWrapper.class, Document.parse( message ));
               String typeName = wrapper.getMsgType();
               CacheMessageBase messageObject = null;
               if( CacheMessageCacheOp.class.getName().equals( typeName )){
                  messageObject = NwDataUtils.documentToObject( CacheMessageCacheOp.class,
                       Document.parse( wrapper.getMsgData() ));
               }
               else if( CacheMessageTableOp.class.getName().equals( typeName )){
                  messageObject = NwDataUtils.documentToObject( CacheMessageTableOp.class,
                       Document.parse( wrapper.getMsgData() ));
               }
               else {
                  NwServerLogger.error( String.format( "Unknown cache message type received from Redis: %s",
                       typeName ));
               }
               // For an unknown type only an error is logged and messageObject stays null, so the
               // handler is called with null.
               handler.handleMessage( messageObject );
            }
         }
         catch( Exception ex ){
            // Any parse or handler failure is logged and swallowed here, so one bad message does
            // not propagate out of the listener callback.
            NwServerLogger.error( "Failed to process received Redis message", ex );
         }
      }
   }
}
