package com.telbetix.kokos.dispatcher.internalservice;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.telbetix.kokos.auth.configuration.KokosAuthConfiguration;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.conversions.Bson;

public class MU_265_01B extends KokosService {

  /**
   * Read once at class loading from the auth configuration, so a changed URI needs a restart to
   * take effect.
   */
  private static final String MONGODB_URL =
      KokosAuthConfiguration.getInstance().getDataSource().asDocumentDatabase().getUri();

  /**
   * Performs a health check by pinging the MongoDB database. The result of the check is written as
   * an error or success message.
   *
   * @param fun The Fun object representing the request parameters.
   * @param context The execution context of the current request.
   * @throws Exception If an unexpected error occurs during execution.
   */
  @ServiceMethod(value = "HLT.CHK")
  public void healthCheck(Fun fun, ExecutionContext context) throws Exception {
    // A fresh client per check, closed by try-with-resources, so no connection outlives the call.
    try (MongoClient mongoClient = MongoClients.create(MONGODB_URL)) {
      // The ping needs a database to target; the first listed name is used, and an empty server is
      // treated as a failure.
      if (mongoClient.listDatabaseNames().first() == null) {
        throw new NullPointerException("No databases found.");
      } else {
        MongoDatabase database = mongoClient.getDatabase(mongoClient.listDatabaseNames().first());
        try {
          Bson command = new BsonDocument("ping", new BsonInt64(1));
          database.runCommand(command);
          writeMessage(TelbetixMessageBuilder.builder()
                       .message("OK")
                       .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                       .mode(TelbetixMessage.TelbetixMessageMode.PM)
                       .build());
        } catch (MongoException me) {
          writeMessage(TelbetixMessageBuilder.builder()
                       .message(me.toString())
                       .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                       .mode(TelbetixMessage.TelbetixMessageMode.PM)
                       .build());
        }
      }
    } catch (Exception te) {
      writeMessage(TelbetixMessageBuilder.builder()
                   .message(te.toString())
                   .gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                   .mode(TelbetixMessage.TelbetixMessageMode.PM)
                   .build());
    }
  }
}
