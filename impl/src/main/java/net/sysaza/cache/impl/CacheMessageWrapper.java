/*
 * Envelope for a published cache message. msgType holds the message's class name and msgData its
 * JSON, so the receiver can pick the class to rebuild from msgData.
 */
package net.sysaza.cache.impl;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
class CacheMessageWrapper {

   @NwDataField(key = "msgType")
   private String msgType;

   @NwDataField(key = "msgData")
   private String msgData;

   public CacheMessageWrapper(){ }

   CacheMessageWrapper( @NonNull String type, @NonNull String data ){
      this.msgType = type;
      this.msgData = data;
   }

   public String getMsgType(){
      return msgType;
   }

   public String getMsgData(){
      return msgData;
   }
}
