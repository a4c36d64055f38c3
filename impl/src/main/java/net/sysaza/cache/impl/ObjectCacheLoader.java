/*
 * Loads cache entries by querying one table for a key's fields, building objects from the matching
 * documents with the configured object builder, and storing them in the cache2k cache under a
 * chosen key. `load` walks every document that the sparse view resolves, caches each one, and
 * returns the one with the lowest (best) rank. `directFetch` builds only the first match and
 * writes nothing to the cache. `resolveKeyWithDependencies` picks each key: it may move the key to
 * a better-ranked dependency, and it drops the key when a better-ranked source already fills that
 * slot in the current load. Documents from a `DocumentSupplier` take precedence over query
 * results, and objects built from them cannot register dependencies.
 */
package net.sysaza.cache.impl;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.cache.DependencyTracker;
import net.sysaza.cache.DocumentSupplier;
import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.cache.NwCacheRuntimeException.ErrorCode;
import net.sysaza.cache.ObjectCache;
import net.sysaza.cache.ObjectCache.KeyValuePair;
import net.sysaza.cache.ObjectCacheConfig;
import net.sysaza.cache.ObjectCacheKey;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.sparse.SparseContext;
import net.sysaza.metadata.sparse.SparseKey;
import net.sysaza.metadata.sparse.SparseKeyFactory;
import net.sysaza.metadata.sparse.SparseKeyImpl;
import net.sysaza.metadata.sparse.SparseRanker;
import net.sysaza.metadata.sparse.SparseUtilities;
import net.sysaza.metadata.sparse.resultset.SingleSparseResultSetImpl;
import net.sysaza.metadata.sparse.resultset.SparseResultSet;
import net.sysaza.metadata.sparse.sparseview.SparseResolvedDocument;
import net.sysaza.metadata.sparse.sparseview.SparseView;
import net.sysaza.metadata.sparse.sparseview.SparseViewImpl;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.cache2k.Cache;
import org.checkerframework.checker.nullness.qual.NonNull;

class ObjectCacheLoader<T> {
	/**
	 * Table categories for which a sparse lookup is honoured; for any other category
	 * `isSparseAllowed` returns false and the query filters on exact tenant and lifecycle.
	 */
	protected static final Set<BdmType> SPARSE_SUPPORTED_BDM_TYPES = EnumSet
			.of(BdmType.TENANTCORE, BdmType.TENANTCOREADMIN, BdmType.CLOUDCOREADMIN, BdmType.CLOUDAUTHCORE);

	private final ObjectCacheConfig<T> objectCacheConfig;
	private final BdmType tableCategory;
	/**
	 * Table name paired with its category, as the query builder expects.
	 */
	private final Map.Entry<String, BdmType> tableEntry;
	/**
	 * Fixed once from the category; it decides whether the non-sparse filter also matches on
	 * `Lifecycle`.
	 */
	private final boolean useLifecycle;
	private final DocumentSupplier documentSupplier;
	private final Cache<ObjectCacheKeyImpl, ObjectCacheEntry> cache2kCache;

	protected ObjectCacheLoader(@NonNull ObjectCacheConfig<T> config, BdmType tableCategory,
			Cache<ObjectCacheKeyImpl, ObjectCacheEntry> cache) {
		objectCacheConfig = config;
		this.tableCategory = tableCategory;
		this.tableEntry = Map.entry(config.getTableName(), tableCategory);
		useLifecycle = CacheUtils.useLifecycle(tableCategory);
		documentSupplier = objectCacheConfig.getDocumentSupplier();
		cache2kCache = cache;
	}

	protected ObjectCacheConfig<T> getCacheConfig() {
		return objectCacheConfig;
	}

	/**
	 * Returns a pair with null key and null value when no document yields an object; otherwise it
	 * returns the lowest-ranked loaded pair, and every accepted document is cached along the way.
	 */
	ObjectCache.KeyValuePair<T> load(@NonNull NwContext ctx, @NonNull ObjectCacheKeyImpl originalKey, boolean sparse) {
		boolean useSparse = isSparseAllowed(sparse);
		KeyValuePair<T> topKVP = new KeyValuePair<>(null, null);
		// Lower rank is better, so starting at `MAX_VALUE` lets the first loaded pair win.
		int topEntryRank = Integer.MAX_VALUE;
		Document filterTerms = buildFilterTerms(ctx, originalKey, useSparse);
		Map<String, NwDataFieldType> fieldTypeMap = buildFieldTypeMap(filterTerms);
		try (NwDbConnection conn = NwDbConnection.getConnection(ctx, tableCategory);
				NwDbQueryResultSet queryResult = new NwDbQueryStatementLowLevelBuilder(ctx, tableEntry)
						.setFieldTypeMap(fieldTypeMap).setSkipTenancy(true).setSkipNateProcessing(true)
						.setFilterCriteria(filterTerms).setStreamMode(true).build().execute(conn)) {
			// Maps each cache key written in this load to the sparse key of the document that
			// filled it, so a worse-ranked document that resolves to the same key is rejected
			// later; it lives only for this call.
			Map<ObjectCacheKeyImpl, ObjectCacheKeyImpl> keySources = new HashMap<>();

			SparseView sparseView = new SparseViewImpl(ctx, queryResult, tableCategory);
			while (sparseView.hasNext()) {
				SparseResolvedDocument sparseDoc = sparseView.next();
				KeyValuePair<T> loadedKVP = loadSparseDoc(ctx, originalKey, keySources, sparseDoc);
				if (loadedKVP != null) {
					// Strict comparison, so on equal ranks the earlier document is kept.
					if (sparseDoc.getRank() < topEntryRank) {
						topEntryRank = sparseDoc.getRank();
						topKVP = loadedKVP;
					}
				}
			}

			// Null entries are handled only after every regular document, so `keySources` already
			// holds all regular results when their keys are checked. This branch tests the
			// caller's flag, not `useSparse`.
			if (sparse) {
				for (SparseResolvedDocument nullDoc : sparseView.getNullEntries()) {
					KeyValuePair<T> nullKvp = loadNullDoc(ctx, originalKey, keySources, nullDoc);
					if (nullKvp != null) {
						if (nullDoc.getRank() < topEntryRank) {
							topEntryRank = nullDoc.getRank();
							topKVP = nullKvp;
						}
					}
				}
			}
		} catch (NwException ex) {
			// Both resources are closed by try-with-resources before the checked `NwException` is
			// rethrown as an unchecked cache-load error.
			throw new NwCacheRuntimeException(ex, ErrorCode.CACHE_LOAD_ERROR);
		}
		return topKVP;
	}

	/**
	 * Builds and caches an object when a document is available for the null entry. Without a
	 * document, it writes a null marker instead.
	 */
	private KeyValuePair<T> loadNullDoc(NwContext ctx, ObjectCacheKeyImpl originalKey,
			Map<ObjectCacheKeyImpl, ObjectCacheKeyImpl> keySources, SparseResolvedDocument nullDoc)
			throws NwException {
		ObjectCacheKeyImpl nullObjectKey = newSparseKey(originalKey, nullDoc);
		Document doc = getDocument(ctx, nullObjectKey, nullDoc);
		KeyValuePair<T> returnKvp = null;
		if (doc != null) {
			// Caches when this load has not claimed the key, or when the claiming source does not
			// outrank the null entry's own key.
			if (!keySources.containsKey(nullObjectKey) || !sparseKeyLessThan(new SparseContext(ctx),
					keySources.get(nullObjectKey), nullObjectKey)) {
				T resultObject = objectCacheConfig.getObjectBuilder().build(ctx, doc,
						new DocumentSupplierDependencyTracker());
				cache2kCache.put(nullObjectKey, new ObjectCacheEntryValue<>(resultObject));
				returnKvp = new ObjectCache.KeyValuePair<>(nullObjectKey, resultObject);
			}
		} else if (!keySources.containsKey(nullObjectKey) && !cache2kCache.containsKey(nullObjectKey)) {
			cache2kCache.put(nullObjectKey, ObjectCacheEntryNull.getNullEntry());
		}
		return returnKvp;
	}

	/**
	 * Returns null when a better-ranked source already occupies the resolved key; otherwise
	 * returns the key and value that were cached or reused.
	 */
	private KeyValuePair<T> loadSparseDoc(NwContext ctx, ObjectCacheKeyImpl originalKey,
			Map<ObjectCacheKeyImpl, ObjectCacheKeyImpl> keySources, SparseResolvedDocument sparseDoc)
			throws NwException {
		ObjectCacheKeyImpl sparseKey = newSparseKey(originalKey, sparseDoc);
		Document objectDoc = getDocument(ctx, sparseKey, sparseDoc);
		// Reference comparison: `getDocument` hands back the sparse document itself unless the
		// supplier returned another one, so inequality means the document was supplied.
		boolean docSupplied = objectDoc != sparseDoc.getObject();
		// Supplied documents get a tracker that refuses registration and reports no dependencies.
		// Database documents get one that records the keys the builder depends on.
		DependencyTracker depTracker = docSupplied ? new DocumentSupplierDependencyTracker()
				: new DependencyTrackerImpl(objectCacheConfig.getCacheName(), sparseKey, objectCacheConfig.getType());
		T resultObject = objectCacheConfig.getObjectBuilder().build(ctx, objectDoc, depTracker);

		SparseContext sparseCtx = new SparseContext(ctx);
		ObjectCacheKeyImpl keyToCacheWith = resolveKeyWithDependencies(sparseCtx, sparseKey, depTracker, keySources);

		KeyValuePair<T> returnKvp = null;
		if (keyToCacheWith != null) {
			// With a supplier present, an entry already in the cache is reused instead of
			// overwritten, with a null value for non-value entries; `keySources` is not updated on
			// this path.
			if (documentSupplier != null && cache2kCache.containsKey(keyToCacheWith)) {
				ObjectCacheEntry ent = cache2kCache.get(keyToCacheWith);
				if (ent.isValue()) {
					returnKvp = new KeyValuePair<>(keyToCacheWith, ((ObjectCacheEntryValue<T>) ent).getValue());
				} else {
					returnKvp = new KeyValuePair<>(keyToCacheWith, null);
				}
			} else {
				ObjectCacheEntry entry = new ObjectCacheEntryValue<>(resultObject);
				cache2kCache.put(keyToCacheWith, entry);
				// Recording the source key lets `resolveKeyWithDependencies` reject later,
				// worse-ranked documents aimed at this key.
				keySources.put(keyToCacheWith, sparseKey);
				returnKvp = new ObjectCache.KeyValuePair<>(keyToCacheWith, resultObject);
			}
		}
		return returnKvp;
	}

	/**
	 * A non-null supplied document replaces the query's document; with no supplier, or a null
	 * result, the query's document is used.
	 */
	private Document getDocument(NwContext ctx, ObjectCacheKeyImpl key, SparseResolvedDocument sparseDoc) {
		Document doc = sparseDoc.getObject();
		if (documentSupplier != null) {
			Document suppliedDoc = documentSupplier.getDocument(ctx, key);
			if (suppliedDoc != null) {
				doc = suppliedDoc;
			}
		}
		return doc;
	}

	/**
	 * Single-row variant with no cache writes: it builds the first document from
	 * `SingleSparseResultSetImpl`, or returns a null/null pair if there is none. The empty
	 * `keySources` map means the resolved key is never null here.
	 */
	ObjectCache.KeyValuePair<T> directFetch(@NonNull NwContext ctx, @NonNull ObjectCacheKeyImpl originalKey,
			boolean sparse) {
		boolean useSparse = isSparseAllowed(sparse);
		KeyValuePair<T> kvp = new ObjectCache.KeyValuePair<>(null, null);
		Document filterTerms = buildFilterTerms(ctx, originalKey, useSparse);
		Map<String, NwDataFieldType> fieldTypeMap = buildFieldTypeMap(filterTerms);
		try (NwDbConnection conn = NwDbConnection.getConnection(ctx, tableCategory);
				NwDbQueryResultSet queryResult = new NwDbQueryStatementLowLevelBuilder(ctx, tableEntry)
						.setFieldTypeMap(fieldTypeMap).setSkipTenancy(true).setSkipNateProcessing(true)
						.setFilterCriteria(filterTerms).setStreamMode(true).build().execute(conn)) {

			SparseResultSet<Document> sparseResultSet = new SingleSparseResultSetImpl(ctx, queryResult, tableCategory);
			if (sparseResultSet.hasNext()) {
				Document doc = sparseResultSet.next();
				SparseContext sparseCtx = new SparseContext(ctx);
				ObjectCacheKeyImpl sparseKey = newSparseKey(originalKey, SparseKeyFactory.getDocumentSparseKey(doc));
				DependencyTrackerImpl depTracker = new DependencyTrackerImpl(objectCacheConfig.getCacheName(),
						sparseKey, objectCacheConfig.getType());

				T object = objectCacheConfig.getObjectBuilder().build(ctx, doc, depTracker);
				ObjectCacheKeyImpl keyToUse = resolveKeyWithDependencies(sparseCtx, originalKey, depTracker,
						Collections.emptyMap());
				kvp = new ObjectCache.KeyValuePair<>(keyToUse, object);
			}
		} catch (NwException ex) {
			throw new NwCacheRuntimeException(ex, ErrorCode.CACHE_LOAD_ERROR);
		}
		return kvp;
	}

	/**
	 * Types every filter field as TEXT, then overrides `nwNateId` and `nwId` as ID; `keySet` has
	 * no duplicates, so `toMap` cannot throw on a key clash.
	 */
	private static Map<String, NwDataFieldType> buildFieldTypeMap(Document filterTerms) {
		Map<String, NwDataFieldType> fieldTypeMap = filterTerms.keySet().stream()
				.collect(Collectors.toMap(field -> field, field -> NwDataFieldType.TEXT));
		fieldTypeMap.put("nwNateId", NwDataFieldType.ID);
		fieldTypeMap.put("nwId", NwDataFieldType.ID);
		return fieldTypeMap;
	}

	/**
	 * In sparse mode, the sparse query replaces the exact tenant and lifecycle terms. The key's
	 * multi-keys are added afterwards, so they overwrite any same-named term. `nwNateId` is set
	 * last, so it always matches live records.
	 */
	private Document buildFilterTerms(NwContext ctx, ObjectCacheKeyImpl key, boolean sparse) {
		Document filterTerms = new Document();
		if (sparse) {
			filterTerms.putAll(SparseUtilities.getSparseQuery(ctx, tableCategory));
		} else {
			filterTerms.put("nwTenantStripe", key.getTenantId());
			if (useLifecycle) {
				filterTerms.put("Lifecycle", key.getLifecycle());
			}
		}
		filterTerms.putAll(key.getMultiKeys());
		filterTerms.put("nwNateId", NateRecordType.LIVE_NATE_ID);
		return filterTerms;
	}

	/**
	 * Starts from `originalKey` and, for each dependent key that outranks the current choice,
	 * switches to that dependency's tenant and lifecycle. For example, with original rank 5 and
	 * dependencies ranked 3 then 1, the key moves to rank 3 and then to rank 1.
	 */
	ObjectCacheKeyImpl resolveKeyWithDependencies(SparseContext sparseCtx, ObjectCacheKeyImpl originalKey,
			DependencyTracker dependencyTracker,
			Map<ObjectCacheKeyImpl, ObjectCacheKeyImpl> keySources) {
		ObjectCacheKeyImpl returnKey = originalKey;

		for (ObjectCacheKey depKey : dependencyTracker.getDependentKeys()) {
			if (sparseKeyLessThan(sparseCtx, (ObjectCacheKeyImpl) depKey, returnKey)) {
				returnKey = newSparseKey(originalKey, (ObjectCacheKeyImpl) depKey);
			}
		}

		// The check compares the existing source with `originalKey`, not with the possibly moved
		// `returnKey`.
		if (keySources.containsKey(returnKey)) {
			ObjectCacheKeyImpl keyInCacheOriginalKey = keySources.get(returnKey);
			if (sparseKeyLessThan(sparseCtx, keyInCacheOriginalKey, originalKey)) {
				/*
				 * There is a cached object whose source key has a lower (better) rank than
				 * the key of the current entry. This means that this entry should not be
				 * cached.
				 */
				returnKey = null;
			}
		}

		return returnKey;
	}

	/**
	 * Ranks are computed from tenant and lifecycle only; the key's other fields do not affect the
	 * comparison.
	 */
	private boolean sparseKeyLessThan(SparseContext sparseContext, ObjectCacheKeyImpl a, ObjectCacheKeyImpl b) {
		Document aDoc = new Document("nwTenantStripe", a.getTenantId());
		aDoc.put("Lifecycle", a.getLifecycle());
		int aRank = SparseRanker.evaluateSparse(sparseContext, tableCategory, SparseKeyFactory.toSparseKey(aDoc));

		Document bDoc = new Document("nwTenantStripe", b.getTenantId());
		bDoc.put("Lifecycle", b.getLifecycle());

		int bRank = SparseRanker.evaluateSparse(sparseContext, tableCategory, SparseKeyFactory.toSparseKey(bDoc));

		return aRank < bRank;
	}

	/**
	 * Adapts a cache key into a `SparseKey` built from its tenant and lifecycle.
	 */
	public ObjectCacheKeyImpl newSparseKey(ObjectCacheKeyImpl originalKey, ObjectCacheKeyImpl depKey) {
		return newSparseKey(originalKey, new SparseKeyImpl(depKey.getTenantId(), depKey.getLifecycle()));
	}

	public ObjectCacheKeyImpl newSparseKey(ObjectCacheKeyImpl originalKey, SparseKey sparseKey) {
		// Only TENANTCORE keys keep a lifecycle; for other categories it is null, so keys that
		// differ only in lifecycle map to the same cache key.
		String lifecycleToUse = tableCategory == BdmType.TENANTCORE ? sparseKey.getLifecycle() : null;
		return new ObjectCacheKeyImpl.Builder().copyFieldsFromKey(originalKey).setTenantId(sparseKey.getTenant())
				.setLifecycle(lifecycleToUse).build();
	}

	/**
	 * True only when the caller asks for sparse and the category is in the supported set.
	 */
	private boolean isSparseAllowed(boolean sparse) {
		return SPARSE_SUPPORTED_BDM_TYPES.contains(tableCategory) && sparse;
	}

	/**
	 * Collects every key the object builder registers and reports each one to the
	 * `ObjectCacheManager` as a dependency of the source object's cache, type and key.
	 */
	private static class DependencyTrackerImpl implements DependencyTracker {
		private final String sourceCacheName;
		private final ObjectCacheKeyImpl sourceKey;
		private final Class<?> sourceType;
		private final List<ObjectCacheKey> dependentKeys;

		DependencyTrackerImpl(@NonNull String sourceCacheName, @NonNull ObjectCacheKeyImpl sourceKey,
				@NonNull Class<?> sourceType) {
			requireNonNull(sourceCacheName, "Dependency source cache name must not be null");
			requireNonNull(sourceKey, "Dependency source key must not be null");
			requireNonNull(sourceType, "Dependency source type must not be null");
			this.sourceCacheName = sourceCacheName;
			this.sourceKey = sourceKey;
			this.sourceType = sourceType;

			// `getDependentKeys` returns this list directly, so callers see later registrations.
			dependentKeys = new ArrayList<>();
		}

		@Override
		public void registerDependency(@NonNull String cacheName, @NonNull ObjectCacheKey key,
				@NonNull Class<?> type) {
			requireNonNull(cacheName, "Dependency destination cache name must not be null");
			requireNonNull(key, "Dependency destination key must not be null");
			requireNonNull(type, "Dependency destination type must not be null");

			dependentKeys.add(key);
			ObjectCacheManager.getManager().registerObjectDependency(sourceCacheName, sourceType, sourceKey, cacheName,
					type, ObjectCacheKeyImpl.toImpl(key));
		}

		@Override
		public List<ObjectCacheKey> getDependentKeys() {
			return dependentKeys;
		}

	}

	/**
	 * Used for supplied documents: it reports no dependencies, so `resolveKeyWithDependencies`
	 * keeps the key unchanged, and any attempt to register one throws `IllegalStateException`.
	 */
	private static class DocumentSupplierDependencyTracker implements DependencyTracker {

		DocumentSupplierDependencyTracker() {
		}

		@Override
		public void registerDependency(String cacheName, ObjectCacheKey key, Class<?> type) {
			throw new IllegalStateException(
					"Cannot register dependencies for objects that were loaded via document supplier");
		}

		@Override
		public List<ObjectCacheKey> getDependentKeys() {
			return Collections.emptyList();
		}

	}
}
