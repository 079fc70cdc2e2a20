/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * STAND-IN for a MongoDB server (none runs here): de.bwaldvogel's mongo-java-server on 127.0.0.1,
 * speaking MongoDB's wire protocol, its databases in memory (gone when it stops). Point the
 * programs' MongoDB URIs at it (DEFAULT_MONGODB_URI, DATA_DOCUMENT_DB_DATASOURCE_URI, a
 * DOCUMENT_DATABASE's uri): mongodb://127.0.0.1:PORT.
 * Start: java stubs.mongo.MongoDbServer PORT
 */
public class MongoDbServer {

    public static void main(String[] args) {
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", Integer.parseInt(args[0]));
    }
}
