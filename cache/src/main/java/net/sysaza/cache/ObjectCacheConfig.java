/*
 * Holds the settings for one cache, assembled through the nested Builder and checked only once,
 * when build() runs. Builder setters just store a value and return the builder, so they can be
 * chained in any order. build() hands the builder to the private constructor, which rejects a
 * missing type, object builder, cache name, table name or key list, a size of zero or less, or an
 * empty key list. Only the document supplier may stay null.
 */
package net.sysaza.cache;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ObjectCacheConfig<T> {
	/**
	 * Used when setMaxSize is never called.
	 */
	private static final int DEFAULT_MAX_CACHE_SIZE = 500;
	/**
	 * Static and fixed, so every config reports LOCAL through getCacheType.
	 */
	private static final ObjectCacheType cacheType = ObjectCacheType.LOCAL;
	
	private final Class<T> type;
	private final long maxSize;
	private final ObjectBuilder<T> objectBuilder;
	private final DocumentSupplier documentSupplier;
	private final String cacheName;
	private final String tableName;
	private final List<String> multiKeys;
	
	private ObjectCacheConfig(Builder<T> builder) {
		// Checks run in field order, so the first bad value is the one reported; for example a
		// builder with no type and a size of 0 fails on the type with NullPointerException.
		this.type = Objects.requireNonNull(builder.type, "type must not be null");
		if (builder.maxSize <= 0) throw new IllegalArgumentException("cache max size must be greater than zero");
		this.maxSize = builder.maxSize;
		Objects.requireNonNull(builder.objectBuilder, "cache object builder must not be null");
		this.objectBuilder = builder.objectBuilder;
		Objects.requireNonNull(builder.cacheName, "cache name must be specified");
		this.cacheName = builder.cacheName;
		Objects.requireNonNull(builder.tableName, "table name must be specified");
		this.tableName = builder.tableName;
		Objects.requireNonNull(builder.multiKeys, "key field(s) must be specified");
		if(builder.multiKeys.isEmpty()) throw new IllegalArgumentException("At least 1 key field must be specified");
		this.multiKeys = builder.multiKeys;
		// Not checked, so a config without a supplier is valid and getDocumentSupplier then
		// returns null.
		this.documentSupplier = builder.documentSupplier;
	}

	public Class<T> getType() {
		return this.type;
	}
	
	public ObjectBuilder<T> getObjectBuilder() {
		return this.objectBuilder;
	}

	public DocumentSupplier getDocumentSupplier(){
		return this.documentSupplier;
	}

	public long getMaxSize() {
		return this.maxSize;
	}

	public ObjectCacheType getCacheType() {
		return cacheType;
	}

	public String getCacheName() {
		return this.cacheName;
	}

	public String getTableName() {
		return this.tableName;
	}

	public List<String> getMultiKeys() {
		return this.multiKeys;
	}

	/**
	 * Returns the first key field; after setNameField("id") that is "id". The constructor
	 * guarantees the list is not empty, so get(0) cannot fail.
	 */
	public String getSingleKey() {
		return this.multiKeys.get(0);
	}

	public static class Builder<T> {
		private long maxSize = DEFAULT_MAX_CACHE_SIZE;
		private ObjectBuilder<T> objectBuilder;
		private DocumentSupplier documentSupplier = null;
		private Class<T> type;
		private String cacheName;
		private String tableName;
		private List<String> multiKeys;

		/**
		 * Not validated here; a value of zero or less fails later in build().
		 */
		public @NonNull Builder<T> setMaxSize(long size) {
			this.maxSize = size;
			return this;
		}
		
		public @NonNull Builder<T> setObjectBuilder(@NonNull ObjectBuilder<T> builder) {
			this.objectBuilder = builder;
			return this;
		}

		public @NonNull Builder<T> setDocumentSupplier(@NonNull DocumentSupplier docSupplier){
			this.documentSupplier = docSupplier;
			return this;
		}

		public @NonNull Builder<T> setType(@NonNull Class<T> type) {
			this.type = type;
			return this;
		}

		public @NonNull Builder<T> setCacheName(@NonNull String name){
			this.cacheName = name;
			return this;
		}

		public @NonNull Builder<T> setTableName(@NonNull String name){
			this.tableName = name;
			return this;
		}

		public @NonNull Builder<T> setMultiKeys(@NonNull List<String> multiKeys){
			this.multiKeys = multiKeys;
			return this;
		}

		/**
		 * setMultiKeys and setNameField write the same field, so whichever is called last wins.
		 */
		public @NonNull Builder<T> setNameField(@NonNull String name){
			this.multiKeys = Collections.singletonList(name);
			return this;
		}

		public @NonNull ObjectCacheConfig<T> build() {
			return new ObjectCacheConfig<>(this);
		}
	}
}
