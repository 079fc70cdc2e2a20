/*
 * Maps entity slice operations (find, findById, create, update, delete, check) onto one MongoDB
 * collection per slice definition. Each column id is turned into a document field path through its
 * oav mapping key, and dotted paths address nested fields. find combines the data source's base
 * query, the converted query filters and an optional keyset cursor condition, then applies sort,
 * skip and limit, and wraps the cursor in MongoEntitySliceIterator. findById and check run through
 * find, and every operation reaches the database through getCollection, which also makes sure the
 * configured TTL indexes exist. The client map, the current client and the last cursor are shared
 * across calls until close releases them.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.documentdb;

import com.mongodb.BasicDBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;
import com.telbetix.kokos.sdk.entity.model.DataTypeDefinition;
import com.telbetix.kokos.sdk.entity.model.query.FilterModel;
import com.telbetix.kokos.sdk.entity.model.query.OrderByModel;
import com.telbetix.kokos.sdk.entity.model.query.PaginationModel;
import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindMetadata;
import com.telbetix.kokos.sdk.entity.repository.FindMetadataPagination;
import com.telbetix.kokos.sdk.entity.repository.FindResult;
import com.telbetix.kokos.sdk.entity.wanderlust.WanderlustSliceRepository;
import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceOavDefinition;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * Mongo-backed slice repository. A client is created lazily per data source URI on collection
 * access and reused, and the last opened cursor is kept so close() can release both.
 */
public class MongoEntityDAO extends WanderlustSliceRepository {

    /**
     * Client most recently picked by getCollection; find's failure path closes this one and drops
     * it from the map.
     */
    private MongoClient mongoClient = null;
    private final Map<String, MongoClient> mongoClients = new HashMap<>();
    /**
     * Each find call overwrites this with its new cursor, so close reaches only the cursor from
     * the last find.
     */
    private MongoCursor<Document> mongoCursor = null;

    public MongoEntityDAO() {
        super(DocumentDatabaseDataSourceDefinition.class);
    }

    @Override
    public EntitySlice findById(ExecutionContext executionContext, WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, List<String> columnIdListRequired, Object key) throws Exception {
        // The id query is run through find, and only its first result is returned; when nothing
        // matches, the result is null.
        Iterator<EntitySlice> iterator = find(
                executionContext,
                EntityQuery.byId(wanderlustEntitySliceDefinition.getKeyOav(), key),
                wanderlustEntitySliceDefinition,
                columnIdListRequired
        ).iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public FindResult<EntitySlice> find(ExecutionContext executionContext, EntityQuery entityQuery, WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, List<String> columnIdListRequired) throws Exception {
        List<String> returnedFieldsKey = new ArrayList<>();
        // Each requested column id is turned into its mapped document key, so only those fields
        // are fetched; MongoDB still returns _id with an inclusion projection unless it is
        // excluded.
        columnIdListRequired.forEach(oavId -> returnedFieldsKey.add(((DocumentFieldDefinitionWanderlustEntityOav) wanderlustEntitySliceDefinition.getOavs().get(oavId).getMapping()).getKey()));
        Bson returnedFieldsAndId = Projections.fields(List.of(Projections.include(returnedFieldsKey)));

        final String query = ((DocumentDatabaseDataSourceDefinition) wanderlustEntitySliceDefinition.getDataSourceDefinition()).getQuery();
        // A null base query becomes "{}", which parses to an empty document and adds no
        // restriction.
        Document querySpecification = Document.parse(query == null ? "{}" : query);

        // An empty filter document matches every document in the collection, which is the result
        // when there is neither a base query nor query filters.
        Bson globalFilter = new BasicDBObject();
        List<Bson> filterList = new ArrayList<>();
        List<FilterModel> entityQueryFilterList = entityQuery.getFilters();

        // The base query is added first, so when it is present it sits at index 0; the OR branch
        // below relies on that to leave it out of the disjunction.
        if (!querySpecification.isEmpty()) {
            filterList.add(querySpecification);
            globalFilter = querySpecification;
        }
        if (entityQueryFilterList != null && !entityQueryFilterList.isEmpty()) {
            filterList.addAll(new MongoFilterConverter().convert(wanderlustEntitySliceDefinition, entityQueryFilterList));

            // The first filter's logical operator decides how the query filters are combined; the
            // base query always stays a restriction.
            LogicalOperator logicalOperator = entityQueryFilterList.getFirst().getLogicalOperator();
            if (logicalOperator.equals(LogicalOperator.OR)) {
                // Example: base query Q with filters A (OR) and B gives and(Q, or(A, B)); without
                // Q it gives or(A, B). The operators of the second and later filters are not read.
                Bson orFilter = Filters.or(filterList.subList(querySpecification.isEmpty() ? 0 : 1, filterList.size()));
                globalFilter = querySpecification.isEmpty() ? orFilter : Filters.and(querySpecification, orFilter);
            } else {
                // In the AND case the base query is just the first term, so Q, A, B gives and(Q,
                // A, B).
                globalFilter = Filters.and(filterList);
            }
        }

        PaginationModel pagination = entityQuery.getPagination();
        Integer limit = pagination != null ? pagination.getLimit() : null;

        // The keyset condition and the sort both use this list, so the cursor comparison follows
        // the same keys and directions as the ordering.
        List<OrderByModel> effectiveOrderBy = PaginationModel.resolveSortKeys(
                entityQuery.getOrderByConditions(),
                wanderlustEntitySliceDefinition.getKeyOav());

        if (pagination != null && pagination.hasCursor()) {
            Bson cursorFilter = buildKeysetCondition(wanderlustEntitySliceDefinition, effectiveOrderBy, pagination);
            if (cursorFilter != null) {
                // The cursor condition is ANDed on top of everything else, so it narrows the base
                // query and filters instead of replacing them.
                globalFilter = Filters.and(globalFilter, cursorFilter);
            }
        }

        // This checks the requested order, not the resolved keys, so with no order-by and no
        // pagination the sort stays empty and MongoDB uses natural order.
        boolean orderByPresent = !entityQuery.getOrderByConditions().isEmpty();
        // A backward page is fetched with every direction flipped, so the limit keeps the records
        // next to the cursor, and the list is reversed again on return. Example: keys ascending,
        // page size 10, condition keeping keys below 50: the descending fetch gives 49 down to 40,
        // and reversing restores 40..49.
        boolean reverseFetch = pagination != null && !pagination.isForward();
        Bson globalOrderFilter = new BasicDBObject();
        if (orderByPresent || pagination != null) {
            List<OrderByModel> sortConditions = reverseFetch ? reverseOrder(effectiveOrderBy) : effectiveOrderBy;
            globalOrderFilter = Sorts.orderBy(new MongoOrderByConverter().convert(wanderlustEntitySliceDefinition, sortConditions));
        }
        boolean offsetBased = pagination != null && pagination.usesOffset();
        try {
            MongoCollection<Document> collection = getCollection(wanderlustEntitySliceDefinition, executionContext.getApp());
            FindMetadata findMetadata = null;
            if (pagination != null && pagination.usesOffsetPagination()) {
                // The count uses the full filter, including any cursor condition, and is taken
                // before skip and limit. Math.toIntExact throws ArithmeticException above the int
                // range, and the catch below handles it.
                long totalCount = collection.countDocuments(globalFilter);
                findMetadata = new FindMetadata();
                FindMetadataPagination paginationMetadata = new FindMetadataPagination();
                paginationMetadata.setTotalItems(Math.toIntExact(totalCount));
                findMetadata.setPagination(paginationMetadata);
            }
            FindIterable<Document> mongoIterable = collection.find(globalFilter).projection(returnedFieldsAndId).sort(globalOrderFilter);
            // A negative limit is ignored; MongoDB treats a limit of 0 as no limit.
            if (limit != null && limit >= 0) mongoIterable = mongoIterable.limit(limit);
            // MongoDB applies skip before limit whatever the builder order, so offset 20 with
            // limit 10 returns matches 21 to 30.
            if (offsetBased) mongoIterable = mongoIterable.skip(pagination.getOffset());
            // The cursor is kept in the field so close can release it; a forward page is read
            // lazily from it, so it must be consumed before close.
            mongoCursor = mongoIterable.cursor();
            Iterator<EntitySlice> rawIterator = new MongoEntitySliceIterator(wanderlustEntitySliceDefinition, columnIdListRequired, mongoCursor);
            // Reversal drains the cursor into memory at once; the metadata with the total count is
            // attached only when offset pagination produced it.
            return findMetadata == null ? FindResult.of(reverseFetch ? reverse(rawIterator) : rawIterator) : FindResult.of(reverseFetch ? reverse(rawIterator) : rawIterator, findMetadata);
        } catch (Exception e) {
            // On failure the current client is closed and dropped, so later calls create a new one.
            if (mongoClient != null) {
                mongoClient.close();
                // Removing by value from the map's values view deletes the entry for that client's
                // URI, so the next getCollection builds a new client. Errors raised later, while
                // the caller iterates the returned cursor, don't pass through this block.
                mongoClients.values().remove(mongoClient);
                mongoClient = null;
            }
            if (mongoCursor != null) mongoCursor.close();
            throw new Exception("Unable to retrieve Telbetix Entity list", e);
        }
    }

    /**
     * Builds the keyset-pagination condition using the MongoDB-native OR-of-ANDs form:
     * {$or: [{$and: [{a > v}]}, {$and: [{a == v}, {b > v}]}, ...]}
     */
    private Bson buildKeysetCondition(WanderlustEntitySliceDefinition def, List<OrderByModel> fullOrderByList, PaginationModel pagination) {
        // The decoded cursor maps oav ids to raw string values, one per sort key it carries.
        Map<String, String> decodedCursor = PaginationModel.decode(pagination.getCursor());
        List<Bson> orGroups = new ArrayList<>();
        List<Bson> equalFilters = new ArrayList<>();

        for (OrderByModel orderBy : fullOrderByList) {
            String rawValue = decodedCursor.get(orderBy.getOav());
            // A sort key missing from the cursor gets no group and no equality term. Example:
            // order a ASC, b ASC with cursor a=5, b=7 (forward) gives or(and(a>5), and(a==5,
            // b>7)).
            if (rawValue == null) continue;

            WanderlustEntitySliceOavDefinition oavDef = def.getOavs().get(orderBy.getOav());
            String mongoKey = ((DocumentFieldDefinitionWanderlustEntityOav) oavDef.getMapping()).getKey();
            Object parsedValue = convertCursorValue(oavDef.getEntityOavDefinition().getDataType(), rawValue);
            // The comparison direction for each key comes from the pagination, given that key's
            // sort order.
            boolean isGt = pagination.isGreaterThan(orderBy.getOrder());

            // Each group starts from a copy of the equalities so far, so adding to equalFilters
            // afterwards doesn't change groups already built.
            List<Bson> andParts = new ArrayList<>(equalFilters);
            andParts.add(isGt
                    ? Filters.gt(mongoKey, parsedValue)
                    : Filters.lt(mongoKey, parsedValue));

            orGroups.add(Filters.and(andParts));
            equalFilters.add(Filters.eq(mongoKey, parsedValue));
        }

        // Null means the cursor held none of the sort keys; find then adds no cursor condition.
        return orGroups.isEmpty() ? null : Filters.or(orGroups);
    }

    /**
     * Raw cursor strings are parsed back to the column's data type so comparisons run against
     * values of the stored type; other types stay strings. A malformed number or ObjectId throws
     * here, before find's try block, so the exception reaches the caller unwrapped.
     * Boolean.parseBoolean returns false for anything other than "true", ignoring case.
     */
    private Object convertCursorValue(DataTypeDefinition dataType, String rawValue) {
        return switch (dataType) {
            case INTEGER -> Integer.parseInt(rawValue);
            case LONG -> Long.parseLong(rawValue);
            case DECIMAL -> Double.parseDouble(rawValue);
            case BOOLEAN -> Boolean.parseBoolean(rawValue);
            case OBJECT_ID -> new ObjectId(rawValue);
            default -> rawValue;
        };
    }

    /**
     * Returns a copy of the order-by list with all directions flipped (ASC↔DESC),
     * used to fetch records in reverse and later restore the original order.
     */
    private List<OrderByModel> reverseOrder(List<OrderByModel> orderBy) {
        List<OrderByModel> reversed = new ArrayList<>();
        for (OrderByModel o : orderBy) {
            OrderByModel flipped = new OrderByModel();
            flipped.setOav(o.getOav());
            flipped.setOrder(o.getOrder() == Order.DESC ? Order.ASC : Order.DESC);
            reversed.add(flipped);
        }
        return reversed;
    }

    /**
     * Loads every remaining result into memory before reversing; the query limit, when set, bounds
     * the size.
     */
    private Iterator<EntitySlice> reverse(Iterator<EntitySlice> iterator) {
        List<EntitySlice> entityList = new ArrayList<>();
        iterator.forEachRemaining(entityList::add);
        Collections.reverse(entityList);
        return entityList.iterator();
    }

    @Override
    public EntitySlice create(EntityRepositoryContext entityRepositoryContext, WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, EntitySlice entitySlice) throws Exception {

        Document document = new Document();
        WanderlustEntitySliceOavDefinition wanderlustEntitySliceIdColumn = wanderlustEntitySliceDefinition.getOavs().get(wanderlustEntitySliceDefinition.getKeyOav());
        // A key of type OBJECT_ID that is missing or blank gets a new ObjectId, written into the
        // slice itself so the returned slice carries the generated id. Keys of other types are
        // stored as supplied.
        if (wanderlustEntitySliceIdColumn.getEntityOavDefinition().getDataType().equals(DataTypeDefinition.OBJECT_ID)) {
            if (entitySlice.getOavs().get(wanderlustEntitySliceDefinition.getKeyOav()) == null || entitySlice.getOavs().get(wanderlustEntitySliceDefinition.getKeyOav()).toString().isBlank()) {
                entitySlice.getOavs().put(wanderlustEntitySliceDefinition.getKeyOav(), new ObjectId());
            }
        }
        // Every oav in the slice is written, null values included; dotted keys become nested
        // documents.
        for (String col : entitySlice.getOavs().keySet()) {
            String key = ((DocumentFieldDefinitionWanderlustEntityOav) wanderlustEntitySliceDefinition.getOavs().get(col).getMapping()).getKey();
            Object value = entitySlice.getOavs().get(col);
            addToDocument(document, key, value);
        }
        MongoCollection<Document> collection = getCollection(wanderlustEntitySliceDefinition, entityRepositoryContext.getExecutionContext().getApp());
        collection.insertOne(document);
        return entitySlice;
    }

    @Override
    public void update(EntityRepositoryContext entityRepositoryContext, WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, Object key, EntitySlice entitySlice) throws Exception {

        Document document = new Document();
        // The match is on the key's mapped field equal to key, and updateOne changes at most one
        // matching document.
        Document query = new Document(((DocumentFieldDefinitionWanderlustEntityOav) wanderlustEntitySliceDefinition.getOavs().get(wanderlustEntitySliceDefinition.getKeyOav()).getMapping()).getKey(), key);
        Document updateSet = new Document();
        for (String oav : entitySlice.getOavs().keySet()) {
            String k = ((DocumentFieldDefinitionWanderlustEntityOav) wanderlustEntitySliceDefinition.getOavs().get(oav).getMapping()).getKey();
            Object v = entitySlice.getOavs().get(oav);
            // Dotted keys in $set address nested fields, so sibling fields are kept. Fields absent
            // from the slice are left unchanged, and null values are stored as null.
            updateSet.append(k, v);
        }
        document.append("$set", updateSet);
        MongoCollection<Document> collection = getCollection(wanderlustEntitySliceDefinition, entityRepositoryContext.getExecutionContext().getApp());
        collection.updateOne(query, document);
    }

    @Override
    public void delete(EntityRepositoryContext entityRepositoryContext, WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, Object idOav) throws Exception {
        Document document = new Document();
        document.append(((DocumentFieldDefinitionWanderlustEntityOav) wanderlustEntitySliceDefinition.getOavs().get(wanderlustEntitySliceDefinition.getKeyOav()).getMapping()).getKey(), idOav);
        MongoCollection<Document> collection = getCollection(wanderlustEntitySliceDefinition, entityRepositoryContext.getExecutionContext().getApp());
        // deleteOne removes at most one match, and its result is not read, so a missing key passes
        // without error.
        collection.deleteOne(document);
    }

    @Override
    public void check(EntityRepositoryContext entityRepositoryContext, WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, Object idOav) throws Exception {
        // For a list, every value must match a stored key. Each stored document is returned at
        // most once, so a list that repeats a value counts fewer matches than its size and throws.
        if (idOav instanceof List<?> array) {
            FilterModel filterModel = new FilterModel(wanderlustEntitySliceDefinition.getKeyOav(), Operator.inlist, array, LogicalOperator.AND);
            EntityQuery query = EntityQuery.builder().filters(List.of(filterModel)).build();
            Iterator<EntitySlice> sliceIt = find(entityRepositoryContext.getExecutionContext(), query, wanderlustEntitySliceDefinition, List.of(wanderlustEntitySliceDefinition.getKeyOav())).iterator();
            int i = 0;
            while (sliceIt.hasNext()) {
                EntitySlice entitySlice = sliceIt.next();
                if (entitySlice != null) if (entitySlice.getOavs().get(wanderlustEntitySliceDefinition.getKeyOav()) != null) i++;
            }
            if (i != array.size())
                throw new Exception("The values of attribute " + entityRepositoryContext.getDebug().getDebugOav().getTitle() + " of entity " + entityRepositoryContext.getDebug().getDebugEntity().getTitle() + " aren't valid");
        } else {
            // A single value is valid only if findById returns a slice; both paths fetch only the
            // key column.
            EntitySlice entitySlice = findById(entityRepositoryContext.getExecutionContext(), wanderlustEntitySliceDefinition, List.of(wanderlustEntitySliceDefinition.getKeyOav()), idOav);
            if (entitySlice == null)
                throw new Exception("The value of attribute " + entityRepositoryContext.getDebug().getDebugOav().getTitle() + " of entity " + entityRepositoryContext.getDebug().getDebugEntity().getTitle() + " isn't valid");
        }
    }

    @Override
    public void close() throws Exception {
        // Closes the clients before the cursor.
        for (MongoClient client : mongoClients.values()) client.close();
        // Clearing the map means the next getCollection builds fresh clients.
        mongoClients.clear();
        if (mongoCursor != null) mongoCursor.close();
    }

    private DocumentDatabaseDataSource getDocumentDatabaseDataSource(WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, App application) {
        // The data source is looked up in the app by the slice definition's data source id.
        return application.getDataSources().get(wanderlustEntitySliceDefinition.getDataSourceDefinition().getId()).asDocumentDatabase();
    }

    private void addToDocument(Document document, String key, Object value) {
        // The key is split on literal dots. Example: "address.city" and then "address.zip" both
        // land under one address node, because getOrDefault reuses the document already there. A
        // non-Document value already stored at an intermediate key makes the cast throw
        // ClassCastException.
        String[] keys = key.split("\\.");
        Document currentNode = document;
        for (int i = 0; i < keys.length; i++) {
            String currentKey = keys[i];
            if (i == keys.length - 1) {
                currentNode.append(currentKey, value);
            } else {
                Document newNode = (Document) currentNode.getOrDefault(currentKey, new Document());
                currentNode.put(currentKey, newNode);
                currentNode = newNode;
            }
        }
    }

    private MongoCollection<Document> getCollection(WanderlustEntitySliceDefinition wanderlustEntitySliceDefinition, App application) {
        DocumentDatabaseDataSource documentDatabaseDataSource = getDocumentDatabaseDataSource(wanderlustEntitySliceDefinition, application);
        // One client is built per data source URI and kept; later calls with the same URI reuse it.
        mongoClient = mongoClients.computeIfAbsent(documentDatabaseDataSource.getUri(), uri -> MongoClients.create(uri));
        // The database name comes from the resolved data source, and the collection name comes
        // from the slice's data source definition.
        MongoDatabase mongoDB = mongoClient.getDatabase(documentDatabaseDataSource.getDatabase());
        MongoCollection<Document> collection = mongoDB.getCollection(((DocumentDatabaseDataSourceDefinition) wanderlustEntitySliceDefinition.getDataSourceDefinition()).getCollectionName());
        // The TTL check runs on every collection access and lists the collection's indexes once
        // for each oav that has a TTL definition.
        for (WanderlustEntitySliceOavDefinition wanderlustEntitySliceOavDefinition : wanderlustEntitySliceDefinition.getOavs().values()) {
            DocumentFieldDefinitionWanderlustEntityOav documentFieldDefinitionWanderlustEntityOav = (DocumentFieldDefinitionWanderlustEntityOav) wanderlustEntitySliceOavDefinition.getMapping();
            if (documentFieldDefinitionWanderlustEntityOav.getIndexTTLDefinition() != null) {
                createTTLIndex(collection, documentFieldDefinitionWanderlustEntityOav);
            }
        }
        return collection;
    }

    private void createTTLIndex(MongoCollection<Document> collection, DocumentFieldDefinitionWanderlustEntityOav documentFieldDefinitionWanderlustEntityOav) {
        String fieldName = documentFieldDefinitionWanderlustEntityOav.getKey();
        long expireAfterSeconds = documentFieldDefinitionWanderlustEntityOav.getIndexTTLDefinition().getExpireAfterSeconds();
        boolean indexExists = false;
        // Any index whose key document contains the field is examined, so a compound index holding
        // the field ascending also counts as existing.
        for (Document index : collection.listIndexes()) {
            Document keyDoc = (Document) index.get("key");
            if (keyDoc != null && keyDoc.containsKey(fieldName)) {
                // Only an ascending single-key match counts, whatever numeric type stores the
                // direction. An existing index is kept even when its expiry differs.
                if (keyDoc.get(fieldName) instanceof Number direction && direction.doubleValue() == 1) {
                    indexExists = true;
                    break;
                }
            }
        }
        if (!indexExists) {
            // The new index is ascending on the field, and documents expire the given number of
            // seconds after the date stored in it.
            IndexOptions indexOptions = new IndexOptions().expireAfter(expireAfterSeconds, TimeUnit.SECONDS);
            collection.createIndex(new Document(fieldName, 1), indexOptions);
        }
    }
}
