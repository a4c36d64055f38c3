/*
 * Describes one cache invalidation request as a message that NwDataUtils turns into a document,
 * with each NwDataField key naming a document field. The setters return this, so a message can be
 * built in one chain. Keys are held in multiKeys as a list of documents, converted to and from a
 * plain map by CacheUtils. The deprecated recordNameValue keeps a single-key value beside that
 * list, and getSingleKeyValue reads whichever of the two can answer. Equality and hashing leave
 * out objClassName, objClassVersion and lifecycle.
 */
package net.sysaza.cache.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.bson.Document;

@NwDataEnabled
public class CacheMessageCacheOp implements CacheMessageBase {

   @NwDataField(key = "opType")
   private CacheOperationType opType;

   @NwDataField(key = "multiKeys")
   private List<Document> multiKeys;

   /**
    * Kept in step with multiKeys only when setMultiKeys gets exactly one entry. With more entries
    * it keeps its earlier value, which is null on a fresh message.
    */
   @Deprecated( forRemoval = true)
   @NwDataField(key = "recordNameValue")
   private String recordNameValue;

   @NwDataField(key = "baseCacheName")
   private String baseCacheName;

   @NwDataField(key = "objClassName")
   private String objClassName;

   @NwDataField(key = "objClassVersion")
   private String objClassVersion;

   @NwDataField(key = "tenantId")
   private String tenantId;

   @NwDataField(key = "zone")
   private String zone;

   @NwDataField(key = "lifecycle")
   private String lifecycle;

   @NwDataField(key = "sourceHost")
   private String sourceHost;

   public enum CacheOperationType {
      InvalidateOne,
      InvalidateOneByName,
      InvalidateOneByMultiKeys,
      InvalidateOneByZone,
      InvalidateOneByTenant,
      InvalidateOneByTenantAndZone,
      InvalidateAll,
      InvalidateAllByZone,
      InvalidateAllByTenant,
      InvalidateAllByTenantAndZone,
      InvalidateAllInTableByTenantAndZone,
      InvalidateAllByServer
   }

   /**
    * Defaults to "All", and setTargetServer turns a null argument back into "All", so the setter
    * never clears it.
    */
   @NwDataField(key = "targetServer")
   private String targetServer = "All";

   @NwDataField(key = "testId")
   private String testId;

   @NwDataField(key = "table")
   private String table;

   public CacheOperationType getOpType(){
      return opType;
   }

   public CacheMessageCacheOp setOpType( CacheOperationType opType ){
      this.opType = opType;
      return this;
   }

   public String getBaseCacheName(){
      return baseCacheName;
   }

   public CacheMessageCacheOp setBaseCacheName( String baseCacheName ){
      this.baseCacheName = baseCacheName;
      return this;
   }

   public String getObjClassName(){
      return objClassName;
   }

   public CacheMessageCacheOp setObjClassName( String objClassName ){
      this.objClassName = objClassName;
      return this;
   }

   public CacheMessageCacheOp setObjClassVersion( String objClassVersion ){
      this.objClassVersion = objClassVersion;
      return this;
   }

   public String getObjClassVersion(){
      return objClassVersion;
   }

   /**
    * Rebuilt from the stored document list only; unlike the table message, there is no fallback to
    * the deprecated field here.
    */
   Map<String,String> getMultiKeys(){
      return CacheUtils.docListToMap( multiKeys );
   }

   /**
    * A one-entry map also copies its value into recordNameValue. A null map skips that copy and
    * leaves recordNameValue as it was.
    */
   CacheMessageCacheOp setMultiKeys( Map<String,String> multiKeyMap ){
      multiKeys = CacheUtils.mapToDocList( multiKeyMap );
      if( multiKeyMap != null && multiKeyMap.size() == 1 ){
         recordNameValue = multiKeyMap.values().iterator().next();
      }
      return this;
   }

   /**
    * Prefers multiKeys when it holds exactly one document with exactly one entry, so a lone
    * document mapping code to X7 gives "X7". Otherwise it falls back to recordNameValue, and with
    * neither it throws INVALID_KEY_COUNT. The cast means a non-String value in that entry fails
    * with ClassCastException.
    */
   String getSingleKeyValue()
   throws NwCacheRuntimeException {
      if( multiKeys != null && multiKeys.size() == 1 && multiKeys.get( 0 ).size() == 1 ){
         return ( String )multiKeys.get( 0 ).values().iterator().next();
      }
      if( recordNameValue != null ){
         return recordNameValue;
      }
      throw new NwCacheRuntimeException( NwCacheRuntimeException.ErrorCode.INVALID_KEY_COUNT );
   }

   public String getTenantId(){
      return tenantId;
   }

   public CacheMessageCacheOp setTenantId( String tenantId ){
      this.tenantId = tenantId;
      return this;
   }

   public String getZone(){
      return zone;
   }

   public CacheMessageCacheOp setZone( String zone ){
      this.zone = zone;
      return this;
   }

   public String getLifecycle(){
      return lifecycle;
   }

   public CacheMessageCacheOp setLifecycle( String lifecycle ){
      this.lifecycle = lifecycle;
      return this;
   }

   @Override
   public String getSourceHost(){
      return sourceHost;
   }

   public CacheMessageCacheOp setSourceHost( String sourceHost ){
      this.sourceHost = sourceHost;
      return this;
   }

   @Override
   public String getTestId(){
      return this.testId;
   }


   public CacheMessageCacheOp setTestId( String testId ){
      this.testId = testId;
      return this;
   }

   public String getTargetServer(){
      return targetServer;
   }

   public CacheMessageCacheOp setTargetServer( String targetServer ){
      this.targetServer = ( targetServer == null ? "All" : targetServer );
      return this;
   }

   public String getTable(){
      return table;
   }

   public CacheMessageCacheOp setTable( String table ){
      this.table = table;
      return this;
   }

   /**
    * The getClass comparison means an instance of a subclass is never equal to one of this class.
    * recordNameValue counts here but not in hashCode; that is consistent, because equal messages
    * still agree on every hashed field.
    */
   @Override
   public boolean equals( Object o ){
      if( this == o ) return true;
      if( o == null || getClass() != o.getClass() ) return false;
      CacheMessageCacheOp that = ( CacheMessageCacheOp )o;
      return new EqualsBuilder()
               .append( opType, that.opType )
               .append( baseCacheName, that.baseCacheName )
               .append( tenantId, that.tenantId )
               .append( zone, that.zone )
               .append( sourceHost, that.sourceHost )
               .append( testId, that.testId )
               .append( multiKeys, that.multiKeys )
               .append( recordNameValue, that.recordNameValue )
               .append( targetServer, that.targetServer )
               .append(table,that.table)
               .isEquals();
   }

   @Override
   public int hashCode(){
      return Objects.hash( opType, baseCacheName, tenantId, zone, sourceHost, testId, multiKeys, targetServer, table );
   }

   @Override
   public String toString(){
      // If serialization fails, the exception's text is returned instead, so toString itself does
      // not throw NwException.
      try{
         return NwDataUtils.objectToDocument( this ).toString();
      }
      catch( NwException ex ){
         return ex.toString();
      }
   }
}
