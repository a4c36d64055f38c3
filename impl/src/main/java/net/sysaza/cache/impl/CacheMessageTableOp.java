/*
 * Carries a table-level cache operation as a message converted by NwDataUtils, with
 * package-private setters that return this for chained building. Record keys live in multiKeys as
 * a document list. For single-key messages they are mirrored into the deprecated recordNameField
 * and recordNameValue pair. getMultiKeys and getSingleKeyValue fall back to that pair when the
 * list gives no answer. Equality compares every field, while hashing leaves out the two deprecated
 * ones.
 */
package net.sysaza.cache.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cache.ObjectCacheService;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.bson.Document;

@NwDataEnabled
public class CacheMessageTableOp implements CacheMessageBase {

   @NwDataField( key = "multiKeys")
   private List<Document> multiKeys;

   /**
    * Read by getMultiKeys only when multiKeys is null or empty. If recordNameValue was never set,
    * the rebuilt map pairs this name with null.
    */
   @Deprecated( forRemoval = true)
   @NwDataField( key = "recordNameField")
   private String recordNameField;

   @Deprecated( forRemoval = true)
   @NwDataField( key = "recordNameValue")
   private String recordNameValue;

   @NwDataField( key = "tableName")
   private String tableName;

   @NwDataField( key = "dbKey")
   private String dbKey;

   @NwDataField( key = "lifecycle")
   private String lifecycle;

   @NwDataField( key = "tenantId")
   private String tenantId;

   @NwDataField( key = "opType")
   private ObjectCacheService.TableOperationType opType;

   @NwDataField( key = "sourceZone")
   private String sourceZone;

   @NwDataField( key = "sourceHost")
   private String sourceHost;

   @NwDataField( key = "testId")
   private String testId;

   String getTableName(){
      return tableName;
   }

   CacheMessageTableOp setTableName( String tableName ){
      this.tableName = tableName;
      return this;
   }

   String getDbKey(){
      return dbKey;
   }

   CacheMessageTableOp setDbKey( String dbKey ){
      this.dbKey = dbKey;
      return this;
   }

   /**
    * With no multiKeys, this rebuilds a one-entry map from the two fallback fields when they are
    * set. For example, field "code" with value "X7" gives {code=X7}.
    */
   Map<String,String> getMultiKeys(){
      if( ( multiKeys == null || multiKeys.isEmpty() ) && recordNameField != null ) {
         Map<String,String> nameOnlyMultiKey = new HashMap<>();
         nameOnlyMultiKey.put(recordNameField,recordNameValue);
         return nameOnlyMultiKey;
      }
      return CacheUtils.docListToMap( multiKeys );
   }

   /**
    * multiKeyMap must not be null, since its size is read directly. Only a one-entry map sets the
    * deprecated pair; with two or more entries the pair keeps its earlier values.
    */
   CacheMessageTableOp setMultiKeys( Map<String,String> multiKeyMap ){
      multiKeys = CacheUtils.mapToDocList( multiKeyMap );
      if( multiKeyMap.size() == 1 ){
         recordNameField = multiKeyMap.keySet().iterator().next();
         recordNameValue = multiKeyMap.values().iterator().next();
      }
      return this;
   }

   /**
    * Checks in the same order as the cache message: a lone single-entry document in multiKeys
    * wins, then recordNameValue, else INVALID_KEY_COUNT. For example, a fresh message given
    * {code=X7, site=A} through setMultiKeys fails the first test and has a null recordNameValue,
    * so this call throws.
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

   String getLifecycle(){
      return lifecycle;
   }

   CacheMessageTableOp setLifecycle( String lifecycle ){
      this.lifecycle = lifecycle;
      return this;
   }

   String getTenantId(){
      return tenantId;
   }

   CacheMessageTableOp setTenantId( String tenantId ){
      this.tenantId = tenantId;
      return this;
   }

   ObjectCacheService.TableOperationType getOpType(){
      return opType;
   }

   CacheMessageTableOp setOpType( ObjectCacheService.TableOperationType opType ){
      this.opType = opType;
      return this;
   }

   String getSourceZone(){
      return sourceZone;
   }

   CacheMessageTableOp setSourceZone( String sourceZone ){
      this.sourceZone = sourceZone;
      return this;
   }

   @Override
   public String getSourceHost(){
      return sourceHost;
   }

   CacheMessageTableOp setSourceHost( String sourceHost ){
      this.sourceHost = sourceHost;
      return this;
   }

   @Override
   public String getTestId(){
      return this.testId;
   }

   CacheMessageTableOp setTestId( String testId ){
      this.testId = testId;
      return this;
   }

   @Override
   public String toString(){
      try{
         // Unlike the cache message, this renders the document with toJson. A serialization
         // failure returns the exception text instead of throwing.
         return NwDataUtils.objectToDocument( this ).toJson();
      }
      catch( NwSysDataUtilsException e ){
         return e.toString();
      }
   }

   @Override
   public boolean equals( Object o ){
      // The getClass check keeps subclass instances unequal to this class.
      if( this == o ) return true;
      if( o == null || getClass() != o.getClass() ) return false;
      CacheMessageTableOp that = ( CacheMessageTableOp )o;
      return new EqualsBuilder()
               .append( tableName, that.tableName )
               .append( dbKey, that.dbKey )
               .append( lifecycle, that.lifecycle )
               .append( tenantId, that.tenantId )
               .append( opType, that.opType )
               .append( sourceZone, that.sourceZone )
               .append( sourceHost, that.sourceHost )
               .append( testId, that.testId )
               .append( multiKeys, that.multiKeys )
               .append( recordNameField, that.recordNameField )
               .append( recordNameValue, that.recordNameValue )
               .isEquals();
   }

   @Override
   public int hashCode(){
      return Objects.hash( tableName, dbKey, lifecycle, tenantId, opType, sourceZone, sourceHost, testId, multiKeys );
   }
}
