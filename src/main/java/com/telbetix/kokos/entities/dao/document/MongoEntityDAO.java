/*
 * Reads and writes entity slices in the Mongo collection named by each slice definition's data
 * source, mapping oav names to dotted document keys. A find combines the collection's base query,
 * converted entity filters and, for cursor paging, a keyset condition. It then applies projection,
 * sort and limit, and returns a MongoEntitySliceIterator over a live cursor. The instance keeps
 * one client, created on the first collection access, and the latest cursor, and close releases
 * both. Each collection access also makes sure TTL indexes exist. create, update, delete and check
 * locate documents through the key oav's document field.
 */
package com.telbetix.kokos.entities.dao.document;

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
import com.telbetix.kokos.entities.dao.AbstractEntityDAO;
import com.telbetix.kokos.entities.model.CursorModel;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.EntityOav;
import com.telbetix.kokos.entities.model.EntitySlice;
import com.telbetix.kokos.entities.model.FilterModel;
import com.telbetix.kokos.entities.model.FilterModel.LogicalOperator;
import com.telbetix.kokos.entities.model.FilterModel.Operator;
import com.telbetix.kokos.entities.model.OrderByModel;
import com.telbetix.kokos.entities.model.OrderByModel.Order;
import com.telbetix.kokos.entities.model.definition.DataTypeDefinition;
import com.telbetix.kokos.entities.model.definition.EntitySliceDefinition;
import com.telbetix.kokos.entities.model.definition.OavDefinition;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class MongoEntityDAO extends AbstractEntityDAO {

    /**
     * Created from the first data source URI seen by getCollection and reused for every later call
     * while it is non-null.
     */
    private MongoClient mongoClient = null;
    /**
     * Each find overwrites this field with its new cursor.
     */
    private MongoCursor<Document> mongoCursor = null;

    @Override
    public EntitySlice findById(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, EntityOav oavId) throws Exception {
        // Replaces any filters already on the context with a single key equality, and returns only
        // the first slice that find yields.
        entityContext.setFilters(List.of(keyFilter(def, Operator.equals, oavId.getValue())));

        Iterator<EntitySlice> it = find(executionContext, entityContext, def, oavList);
        if (it.hasNext()) {
            return it.next();
        }
        return null;
    }

    @Override
    public Iterator<EntitySlice> findMany(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, List<EntityOav> ids) throws Exception {
        // Replaces the context's filters with one inlist filter on the key oav, holding the values
        // of the given ids.
        entityContext.setFilters(List.of(keyFilter(def, Operator.inlist, ids.stream().map(EntityOav::getValue).toList())));
        return find(executionContext, entityContext, def, oavList);
    }

    private static FilterModel keyFilter(EntitySliceDefinition def, Operator operator, Object value) {
        FilterModel filter = new FilterModel();
        filter.setOav(def.getKeyOav());
        filter.setOperator(operator);
        filter.setValue(value);
        return filter;
    }

    @Override
    public Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList) throws Exception {
        // With no cursor and no limit, no keyset term is added and the result is not limited.
        return find(executionContext, entityContext, def, oavList, null, null);
    }

    @Override
    public Iterator<EntitySlice> findByCursor(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, CursorModel cursor, int limit) throws Exception {
        return find(executionContext, entityContext, def, oavList, cursor, limit);
    }

    private Iterator<EntitySlice> find(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, List<String> oavList, CursorModel cursor, Integer limit) throws Exception {
        // Each requested oav must be defined in the slice definition; its document key becomes a
        // projected field.
        List<String> returnedFieldKey = new ArrayList<>();
        oavList.forEach(oavName -> {
            OavDefinition oavDefinition = def.getOavs().get(oavName);
            returnedFieldKey.add(oavDefinition.getMapping().asDocumentField().getKey());
        });

        Bson projection = Projections.fields(Projections.include(returnedFieldKey));

        // @Collection's query defaults to "", which is no query as null is.
        Document mongoQuery = Document.parse((def.getDataSourceDefinition().asCollectionDataSource().getQuery() == null
                || def.getDataSourceDefinition().asCollectionDataSource().getQuery().isBlank()) ?
                "{}" : def.getDataSourceDefinition().asCollectionDataSource().getQuery());
        // Starts as an empty filter, so when neither a base query nor entity filters apply, every
        // document matches.
        Bson mongoFilter = new BasicDBObject();
        List<Bson> filterIterable = new ArrayList<>();
        List<FilterModel> entityFilters = entityContext.getFilters();

        // The base query sits at index 0 of filterIterable, which lets the OR branch below skip
        // it.
        if (!mongoQuery.isEmpty()) {
            filterIterable.add(mongoQuery);
            mongoFilter = mongoQuery;
        }
        if (entityFilters != null && !entityFilters.isEmpty()) {
            MongoFilterConverter mongoFilterConverter = new MongoFilterConverter();
            filterIterable.addAll(mongoFilterConverter.convert(def, entityFilters));

            // The first filter's logical operator decides how the filter terms combine; the base
            // query always stays a restriction.
            if (entityFilters.getFirst().getLogicalOperator().equals(LogicalOperator.OR)) {
                // Example: base query Q and filters F1, F2 whose first operator is OR give and(Q,
                // or(F1, F2)). Without Q they give or(F1, F2). With AND they give and(Q, F1, F2).
                // Only the first filter's operator is consulted here.
                Bson orFilter = Filters.or(filterIterable.subList(mongoQuery.isEmpty() ? 0 : 1, filterIterable.size()));
                mongoFilter = mongoQuery.isEmpty() ? orFilter : Filters.and(mongoQuery, orFilter);
            } else {
                mongoFilter = Filters.and(filterIterable);
            }
        }

        // When a cursor is given, sortKeys must be non-null, because buildKeysetCondition iterates
        // it.
        List<OrderByModel> sortKeys = entityContext.getOrderByOavs();
        if (cursor != null) {
            Bson keysetCondition = buildKeysetCondition(def, sortKeys, cursor);
            if (keysetCondition != null) {
                // The keyset term is ANDed with the combined earlier filter, so under OR
                // filters it is applied around the OR group.
                mongoFilter = Filters.and(mongoFilter, keysetCondition);
            }
        }

        // Without an explicit order, the sort document stays empty and no sort is requested.
        boolean hasExplicitOrderBy = sortKeys != null && !sortKeys.isEmpty();
        Bson mongoSort = new BasicDBObject();
        if (hasExplicitOrderBy) {
            MongoOrderByConverter mongoOrderByConverter = new MongoOrderByConverter();
            mongoSort = Sorts.orderBy(mongoOrderByConverter.convert(def, sortKeys));
        }

        try {
            MongoCollection<Document> mongoCollection = getCollection(def, executionContext.getApp());

            FindIterable<Document> query = mongoCollection
                .find(mongoFilter)
                .projection(projection)
                .sort(mongoSort);
            // A null or negative limit leaves the query unlimited. A limit of 0 is passed to
            // Mongo, which treats it as no limit.
            if (limit != null && limit >= 0) {
                query = query.limit(limit);
            }
            // Kept in the field so that close can release it; the returned iterator reads from
            // this same cursor.
            mongoCursor = query.cursor();

            return new MongoEntitySliceIterator(def, oavList, mongoCursor);
        } catch (Exception e) {
            // On failure the client is closed and set to null, so the next getCollection creates a
            // new one. The cursor is closed but stays in the field.
            if (mongoClient != null) {
                mongoClient.close();
                mongoClient = null;
            }
            if (mongoCursor != null) {
                mongoCursor.close();
            }
            throw new Exception("Unable to retrieve Telbetix Entity list", e);
        }
    }

    /**
     * Builds the keyset condition "after the cursor row" over the sort keys in order. Each term
     * requires every earlier key to be equal and the current key to be beyond its cursor value.
     * Example: sort price ASC, id ASC with cursor price=10, id=7 gives or(price>10, and(price=10,
     * id>7)). Sort keys that have no cursor value add neither a term nor an equality.
     */
    private Bson buildKeysetCondition(EntitySliceDefinition def, List<OrderByModel> sortKeys, CursorModel cursor) {
        Map<String, String> cursorValues = new LinkedHashMap<>();
        // A null sort value is stored as null, so that sort key is skipped below.
        cursorValues.put(cursor.sortOav(), cursor.sortOavValue() == null ? null : cursor.sortOavValue().toString());
        // If the sort oav is the key oav, this put replaces the value stored on the previous line.
        cursorValues.put(def.getKeyOav(), String.valueOf(cursor.entityIdValue()));
        List<Bson> orTerms = new ArrayList<>();
        List<Bson> equalityTerms = new ArrayList<>();
        for (OrderByModel sortKey : sortKeys) {
            String cursorValue = cursorValues.get(sortKey.getOav());
            if (cursorValue == null) {
                continue;
            }
            OavDefinition oavDef = def.getOavs().get(sortKey.getOav());
            String documentField = oavDef.getMapping().asDocumentField().getKey();
            // The operand is converted to the field's own type, because Mongo compares values of
            // different BSON types by type order, not by content.
            Object value = convertCursorValue(oavDef.getDataType(), cursorValue);

            // Rows after the cursor are greater in ascending order, smaller in descending order.
            boolean greaterThan = sortKey.getOrder() != Order.DESC;

            // Copies the equalities gathered for earlier keys before adding this key's range term.
            List<Bson> termParts = new ArrayList<>(equalityTerms);
            termParts.add(greaterThan ? Filters.gt(documentField, value) : Filters.lt(documentField, value));
            orTerms.add(Filters.and(termParts));

            equalityTerms.add(Filters.eq(documentField, value));
        }
        // Null means no sort key had a cursor value, so find adds no keyset term.
        return orTerms.isEmpty() ? null : Filters.or(orTerms);
    }

    /**
     * Converts a value decoded from the pagination cursor back to the field's native type,
     * so it can be used as the keyset operand.
     */
    private Object convertCursorValue(DataTypeDefinition dataType, String cursorValue) {
        // Example: INTEGER "42" gives 42, and a non-numeric string makes parseInt throw. Types
        // without a case stay strings.
        return switch (dataType) {
            case INTEGER -> Integer.parseInt(cursorValue);
            case LONG -> Long.parseLong(cursorValue);
            case DECIMAL -> Double.parseDouble(cursorValue);
            case BOOLEAN -> Boolean.parseBoolean(cursorValue);
            case OBJECT_ID -> new ObjectId(cursorValue);
            default -> cursorValue;
        };
    }

    @Override
    public EntitySlice create(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception {
        Document doc = new Document();

        OavDefinition idOavDef = def.getOavs().get(def.getKeyOav());
        // An ObjectId key that is missing, null or blank gets a newly generated ObjectId written
        // into the slice, so the returned slice carries that id.
        if (idOavDef.getDataType().equals(DataTypeDefinition.OBJECT_ID) &&
            (slice.getOavs().get(def.getKeyOav()) == null || slice.getOavs().get(def.getKeyOav()).getValue() == null
                || slice.getOavs().get(def.getKeyOav()).getValue().toString().isBlank())) {
            slice.getOavs().put(def.getKeyOav(), new EntityOav(idOavDef.getEntityType(), idOavDef.getEntityParameter(), new ObjectId()));
        }

        // Every oav in the slice needs a definition. Dotted keys become nested documents through
        // addToDocument.
        for (String oavName : slice.getOavs().keySet()) {
            OavDefinition oavDefinition = def.getOavs().get(oavName);
            String key = oavDefinition.getMapping().asDocumentField().getKey();
            Object value = slice.getOavs().get(oavName).getValue();

            addToDocument(doc, key, value);
        }

        MongoCollection<Document> mongoCollection = getCollection(def, executionContext.getApp());
        // Nothing is caught here, so a duplicate unique key error from the driver propagates to
        // the caller.
        mongoCollection.insertOne(doc);
        return slice;
    }

    @Override
    public void update(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntitySlice slice) throws Exception {
        // The key oav must be present in the slice; its value becomes the equality filter on the
        // key's document field.
        Object id = slice.getOavs().get(def.getKeyOav()).getValue();
        Document mongoQuery = new Document();
        Document filter = new Document(
                def.getOavs().get(def.getKeyOav())
                        .getMapping()
                        .asDocumentField()
                        .getKey(),
                id
        );

        Document setQuery = new Document();
        for (String oavName : slice.getOavs().keySet()) {
            OavDefinition oavDef = def.getOavs().get(oavName);
            String key = oavDef.getMapping().asDocumentField().getKey();
            Object value = slice.getOavs().get(oavName).getValue();

            // The key field is also part of $set and is set to the value it was matched on. Null
            // values are written as null fields, not removed.
            setQuery.append(key, value);
        }

        // $set changes only the given fields; nested keys are set by dotted path, keeping
        // sibling fields under them.
        mongoQuery.append("$set", setQuery);

        MongoCollection<Document> mongoCollection = getCollection(def, executionContext.getApp());
        // Changes at most one document, and no upsert is requested, so a missing id changes
        // nothing and is not reported.
        mongoCollection.updateOne(filter, mongoQuery);
    }

    @Override
    public void delete(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav idOav) throws Exception {
        Document mongoQuery = new Document();
        // Deletes by equality on the key's document field. deleteOne removes at most one document,
        // and a missing id is not reported.
        mongoQuery.append(
                def.getOavs().get(def.getKeyOav())
                        .getMapping()
                        .asDocumentField()
                        .getKey(),
                idOav.getValue()
        );

        MongoCollection<Document> mongoCollection = getCollection(def, executionContext.getApp());
        mongoCollection.deleteOne(mongoQuery);
    }

    @Override
    public void check(ExecutionContext executionContext, EntityContext entityContext, EntitySliceDefinition def, EntityOav oav) throws Exception {
        // For a list of ids, an inlist filter is appended to the context's existing filters, and
        // the number of slices found must equal the list size. Example: ids [a, a] match one
        // document, so the count is 1 against 2 and the check throws.
        if (oav.getValue() instanceof List) {
            List<?> ids = (List<?>) oav.getValue();
            FilterModel filter = keyFilter(def, Operator.inlist, ids);
            entityContext.getFilters().add(filter);

            Iterator<EntitySlice> it = find(executionContext, entityContext, def, List.of(def.getKeyOav()));

            int foundCount = 0;
            while (it.hasNext()) {
                EntitySlice slice = it.next();
                if (slice != null && slice.getOavs().get(def.getKeyOav()) != null) {
                    foundCount++;
                }
            }

            if (foundCount != ids.size()) {
                throw new Exception("The values of attribute " +
                    entityContext.getDebug().getDebugOav().getDescription() + " of entity " +
                    entityContext.getDebug().getDebugEntity().getDescription() +
                    " aren't valid");
            }
        } else {
            // For a single value, findById replaces the context's filters with a key equality, and
            // no match throws.
            EntitySlice slice = findById(executionContext, entityContext, def, List.of(def.getKeyOav()), oav);

            if (slice == null) {
                throw new Exception("The value of attribute " +
                    entityContext.getDebug().getDebugOav().getDescription() + " of entity " +
                    entityContext.getDebug().getDebugEntity().getDescription() +
                    " isn't valid");
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Closes the shared client and the last cursor; the fields keep their references
        // afterwards.
        if (this.mongoClient != null) {
            this.mongoClient.close();
        }
        if (this.mongoCursor != null) {
            this.mongoCursor.close();
        }
    }

    private DocumentDatabaseDataSource getDocumentDatabaseDataSource(EntitySliceDefinition def, App app) {
        // The data source is looked up in the app by the definition's data source id.
        return app.getDataSources().get(def.getDataSourceDefinition().getId()).asDocumentDatabase();
    }

    /**
     * Expands a dotted key into nested documents. Example: "a.b"=5 on {} gives {a:{b:5}}, and a
     * later "a.c"=6 reuses a to give {a:{b:5,c:6}}.
     */
    private void addToDocument(Document doc, String key, Object value) {
        String[] keys = key.split("\\.");
        Document currentNode = doc;

        for (int i = 0; i < keys.length; i++) {
            String subKey = keys[i];

            if (i == keys.length - 1) {
                currentNode.append(subKey, value);
            } else {
                // A new node is created only when the sub-key is absent. An existing non-document
                // value at this sub-key makes the cast throw.
                Document nestedNode = (Document) currentNode.getOrDefault(subKey, new Document());
                currentNode.put(subKey, nestedNode);
                currentNode = nestedNode;
            }
        }
    }

    private MongoCollection<Document> getCollection(EntitySliceDefinition def, App app) {
        DocumentDatabaseDataSource ds = getDocumentDatabaseDataSource(def, app);
        if (this.mongoClient == null) {
            // Uses the URI of the data source of the definition that first reaches this method.
            this.mongoClient = MongoClients.create(ds.getUri());
        }
        
        MongoDatabase database = this.mongoClient.getDatabase(ds.getDatabase());
        MongoCollection<Document> collection = database.getCollection(def.getDataSourceDefinition().asCollectionDataSource().getCollectionName());

        // Crea tuti gli indici TTL se definiti
        for (OavDefinition oavDef : def.getOavs().values()) {
            // Runs on every collection access, so each find, create, update and delete lists the
            // indexes once for each TTL oav.
            if (oavDef.getIndexTTLDefinition() != null) {
                createTTLIndex(collection, oavDef);
            }
        }

        return collection;
    }

    /**
     * Creates an ascending TTL index unless any existing index already has this field with value 1
     * in its key, whether or not that index is TTL. The expiry of an existing index is left
     * unchanged.
     */
    private void createTTLIndex(MongoCollection<Document> collection, OavDefinition oavDef) {
        String fieldName = oavDef.getMapping().asDocumentField().getKey();
        long expireSeconds = oavDef.getIndexTTLDefinition().getExpireAfterSeconds();

        boolean indexExists = false;

        var cursor = collection.listIndexes().iterator();
        while (cursor.hasNext()) {
            Document indexInfo = cursor.next();
            Document key = (Document) indexInfo.get("key");

            // The Number pattern accepts 1 stored as an int, a long or a double.
            if (key != null && key.get(fieldName) instanceof Number n && n.doubleValue() == 1) {
                indexExists = true;
                break;
            }
        }

        if (!indexExists) {
            IndexOptions options = new IndexOptions().expireAfter(expireSeconds, TimeUnit.SECONDS);
            collection.createIndex(new Document(fieldName, 1), options);
        }
    }
}
