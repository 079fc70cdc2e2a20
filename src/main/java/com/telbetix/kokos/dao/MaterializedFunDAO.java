package com.telbetix.kokos.dao;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.telbetix.kokos.model.MaterializedFunJob;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.dao.BaseMongoDAO;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Access Object for interacting with the "materialized_fun_executions" MongoDB collection.
 * This DAO handles CRUD operations for MaterializedFunJob objects.
 *
 * <p>This collection stores materialized function execution jobs together with their status,
 * result and error information.</p>
 *
 * <p>Properties of saved MaterializedFunJob objects:</p>
 * <ul>
 *   <li>materializedFunId (String) - identifier of the execution</li>
 *   <li>user (String) - lower-cased username owner of the execution</li>
 *   <li>app (String) - application name associated with the function</li>
 *   <li>status (String) - execution state</li>
 *   <li>result (Object) - execution result or null</li>
 *   <li>errorMessage (String) - optional failure message</li>
 *   <li>lastExecution (LocalDateTime) - timestamp used for TTL indexing and updates</li>
 * </ul>
 */
public class MaterializedFunDAO extends BaseMongoDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(MaterializedFunDAO.class.getName());

    /** Name of the MongoDB collection used to store materialized function jobs. */
    private static final String COLLECTION_NAME = "materialized_fun_executions";

    /** Default TTL used for cleanup of old materialized function jobs. */
    private static final long DEFAULT_TTL_SECONDS = 28800L; // 8 hours

    /**
     * Finds a materialized fun job using the materializedFunId field.
     *
     * @param key the materializedFunId to search for
     * @return the matching MaterializedFunJob if present, null otherwise
     */
    public MaterializedFunJob findMaterializedFunJob(final String key) {
        try {
            final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
            final MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
            final MongoCollection<MaterializedFunJob> collection = database.getCollection(COLLECTION_NAME, MaterializedFunJob.class);
            // first() returns null when no document matches, so callers cannot tell "not found"
            // from a failed lookup; both yield null.
            return collection.find(Filters.eq("materializedFunId", key)).first();
        } catch (Exception e) {
            LOGGER.warn("Failed to find materialized fun job in MongoDB: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns every job whose user and app both match exactly, as a new list; an empty list means
     * no match, while null means the query itself failed.
     */
    public List<MaterializedFunJob> findMaterializedFunJobByUserAndApp(String user, String app) {
        try {
            final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
            final MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
            final MongoCollection<MaterializedFunJob> collection = database.getCollection(COLLECTION_NAME, MaterializedFunJob.class);
            // The user filter compares as stored, and updates store the username lower-cased, so
            // callers should pass a lower-cased user to match.
            return collection.find(Filters.and(Filters.eq("user", user), Filters.eq("app", app))).into(new ArrayList<>());
        } catch (Exception e) {
            LOGGER.warn("Failed to find materialized fun job for user {} in MongoDB: " + e.getMessage(), user, e);
            return null;
        }
    }

    /**
     * Creates a TTL index on the <i>lastExecution</i> field in the given MongoDB collection.
     * The TTL index automatically removes documents when they're older than {@link #DEFAULT_TTL_SECONDS}.
     * @param collection the MongoCollection on which the index should be created
     */
    @Override
    public void createTTLIndex(MongoCollection<Document> collection) {
        boolean ttlIndexExists = false;

        for (Document indexInfo : collection.listIndexes()) {
            Document key = (Document) indexInfo.get("key");
            // Only an index on exactly {lastExecution: 1} counts; a compound index that merely
            // starts with lastExecution does not, and a new index would then be created alongside
            // it.
            if (key != null && key.equals(new Document("lastExecution", 1))) {
                ttlIndexExists = true;
                break;
            }
        }

        // The existing index's expireAfter value is not checked, so changing DEFAULT_TTL_SECONDS
        // has no effect on a collection that already has this index.
        if (!ttlIndexExists) {
            // MongoDB removes a document once lastExecution is older than 28800 seconds, which is
            // 8 hours; the field must hold a date type for expiry to happen.
            final IndexOptions options = new IndexOptions().expireAfter(DEFAULT_TTL_SECONDS, TimeUnit.SECONDS);
            collection.createIndex(new Document("lastExecution", 1), options);
        }
    }

    /**
     * Creates a unique index on the materializedFunId field to ensure each queued or materialized execution
     * is easily searchable and enforce uniqueness of materialized function identifiers.
     *
     * @param collection the MongoCollection on which the index should be created
     */
    public void createMaterializedFunIdIndex(MongoCollection<Document> collection) {
        boolean materializedFunIdIndexExists = false;

        for (Document indexInfo : collection.listIndexes()) {
            Document key = (Document) indexInfo.get("key");
            // Matches only the single-field ascending key, without checking that the found index
            // is unique.
            if (key != null && key.equals(new Document("materializedFunId", 1))) {
                materializedFunIdIndexExists = true;
                break;
            }
        }

        if (!materializedFunIdIndexExists) {
            // With this unique index in place, inserting a second job with the same
            // materializedFunId fails, and that failure is logged and swallowed by
            // saveNewMaterializedFunJob.
            final IndexOptions uniqueOptions = new IndexOptions().unique(true);
            collection.createIndex(new Document("materializedFunId", 1), uniqueOptions);
        }
    }

    /**
     * Saves a new materialized fun job in the MongoDB collection.
     *
     * @param materializedFunJob The MaterializedFunJob to save on MongoDB.
     */
    public void saveNewMaterializedFunJob(final MaterializedFunJob materializedFunJob) {
        try {
            final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
            final MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
            final MongoCollection<MaterializedFunJob> collection = database.getCollection(COLLECTION_NAME, MaterializedFunJob.class);
            // Any insert failure, including a duplicate id, is logged only; the caller gets no
            // signal that nothing was stored.
            collection.insertOne(materializedFunJob);
        } catch (Exception e) {
            LOGGER.warn("Failed to save materialized fun job in MongoDB: " + e.getMessage(), e);
        }
    }

    /**
     * Updates an already existing materialized fun job by replacing result, status and metadata.
     *
     * @param context The ExecutionContext used to inject the user field.
     * @param materializedFunJob The updated MaterializedFunJob to save.
     */
    public void updateMaterializedFunJob(final ExecutionContext context, final MaterializedFunJob materializedFunJob) {
        try {
            final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
            final MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
            final MongoCollection<MaterializedFunJob> collection = database.getCollection(COLLECTION_NAME, MaterializedFunJob.class);

            final Bson filter = Filters.eq("materializedFunId", materializedFunJob.getMaterializedFunId());
            // $set changes only these fields, so any other stored fields keep their values; user
            // is taken from the context rather than the job and lower-cased.
            final Document update = new Document("$set",
                    new Document()
                            .append("result", materializedFunJob.getResult())
                            .append("user", context.getUser().getUsername().toLowerCase())
                            .append("lastExecution", materializedFunJob.getLastExecution())
                            .append("status", materializedFunJob.getStatus())
            );
            // errorMessage is set only when present, so a null here keeps any earlier stored
            // message instead of clearing it.
            if (materializedFunJob.getErrorMessage() != null) {
                update.get("$set", Document.class).append("errorMessage", materializedFunJob.getErrorMessage());
            }
            // If no job has this materializedFunId, nothing is updated and nothing is inserted.
            collection.findOneAndUpdate(filter, update);
        } catch (Exception e) {
            LOGGER.warn("Failed to update materialized fun job in MongoDB: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the stored materialized fun job from the MongoDB collection,
     * together with its row batches if any exist.
     *
     * @param materializedFunJob The existing MaterializedFunJob to remove.
     */
    public void deleteMaterializedFunJob(final MaterializedFunJob materializedFunJob) {
        try {
            final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
            final MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
            final MongoCollection<MaterializedFunJob> collection = database.getCollection(COLLECTION_NAME, MaterializedFunJob.class);

            final Bson filter = Filters.eq("materializedFunId", materializedFunJob.getMaterializedFunId());
            // The job document goes first; if the row batch cleanup below throws, the job is
            // already gone and its batches are left for the TTL index to remove.
            collection.deleteOne(filter);

            MaterializedFunRowBatchDAO rowBatchDAO = new MaterializedFunRowBatchDAO();
            final FindIterable<Document> firstDocument = rowBatchDAO.findBatchesByJobKey(materializedFunJob.getMaterializedFunId());
            // Reading one batch first only skips deleteMany when there is nothing to delete;
            // deleteMany alone would give the same end state.
            if (firstDocument.first() != null) {
                rowBatchDAO.deleteByJobKey(materializedFunJob.getMaterializedFunId());
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to delete materialized fun job in MongoDB: " + e.getMessage(), e);
        }
    }

    /**
     * Verifies the DAO is able to connect to MongoDB database and the collection
     * defined in the COLLECTION_NAME variable. It also creates the unique materializedFunId index and the TTL index.
     * @return true only if the connection probe was successful, otherwise it will return false.
     */
    public boolean probe() {
        try {
            final DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDocumentDBDataSource();
            final MongoDatabase database = getDbInstance(ds.getUri(), ds.getDatabase());
            final MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);
            // The unique index is built before the TTL index; if it fails, for example because
            // duplicate ids already exist, the TTL index is not created and probe returns false.
            createMaterializedFunIdIndex(collection);
            createTTLIndex(collection);
            return true;
        } catch (Exception e) {
            LOGGER.warn(getClass().getSimpleName() + " probe failed: " + e.getMessage(), e);
            return false;
        }
    }
}
