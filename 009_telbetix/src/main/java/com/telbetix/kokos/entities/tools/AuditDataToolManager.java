/*
 * Writes, reads and deletes audit records in a MongoDB collection named audit, using the URI and
 * database name from the configuration's document data source. saveBase64Audit creates that
 * collection as a time series on createdAt when it is missing, then stores each decoded event next
 * to the current date. getAuditList and deleteAudit only act on an existing collection and
 * otherwise return null. Save and delete open and close a client per call, while the list method
 * uses a cached client, since the iterable it returns is read after the method ends.
 */
package com.telbetix.kokos.entities.tools;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.TimeSeriesGranularity;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.result.DeleteResult;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.model.datasource.DocumentDatabaseDataSource;
import com.telbetix.kokos.sdk.tools.annotations.SdkTool;
import com.telbetix.kokos.sdk.tools.annotations.SdkToolMethod;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SdkTool(name = "Audit", description = "Audit tool enables write and read operation of audits (a text that describes about an event result)."
		+ "Data are stored in a Mongo database under a collection named \"audit\"; the event object is saved along with the current date.")
public class AuditDataToolManager {
	
	/**
	 * Timestamp field of every record: the time series key at creation, the sort key for lists and
	 * the cutoff field for deletes, so all three must keep the same name.
	 */
	private static final String VARIABLE_TIME_SERIES_NAME = "createdAt";
	
	private static final String COLLECTION_NAME = "audit";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AuditDataToolManager.class.getName());

	/**
	 * Cached client for getAuditList and, below, the URI it was built from; both are read and
	 * written only inside the synchronized getter.
	 */
	private static MongoClient auditListClient;

	private static String auditListClientUri;

	// One client per URI, shared by the audit lists; it stays open, since the lists read through it.
	private static synchronized MongoClient getAuditListClient(final String uri) {
		// A URI different from the cached one builds a new client and replaces the pair; the same
		// URI reuses the existing client.
		if (auditListClient == null || !uri.equals(auditListClientUri)) {
			auditListClient = MongoClients.create(uri);
			auditListClientUri = uri;
		}
		return auditListClient;
	}

	@SdkToolMethod(description = "Saves an event audit passed in base64 string.",
			params = @SdkToolMethod.Param(name = "eventBase64", description = "The base64 event audit."))
	public void saveBase64Audit(final String eventBase64) {
		DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
		ObjectMapper objectMapper = new ObjectMapper();
		// URI and database name must both be set; otherwise nothing is written and only an info
		// line is logged, the same as in the other two methods.
		if(Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {
			try (MongoClient mongoClient = MongoClients.create(ds.getUri())) {
				MongoDatabase database = mongoClient.getDatabase(ds.getDatabase());
				// Checking names first lets the collection be created once as a time series with
				// seconds granularity; an existing collection is used with whatever options it
				// already has.
				if (!database.listCollectionNames().into(new ArrayList<>()).contains(COLLECTION_NAME)) {
					TimeSeriesOptions timeSeriesOptions = new TimeSeriesOptions(
							VARIABLE_TIME_SERIES_NAME).granularity(TimeSeriesGranularity.SECONDS);
					database.createCollection(COLLECTION_NAME,
							new CreateCollectionOptions().timeSeriesOptions(timeSeriesOptions));
				}
				MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);
				
				// Standard Base64 is decoded, then parsed as a JSON object into a map. Malformed
				// input throws, is caught below and only logged, so the caller gets no signal.
				byte[] eventBytes = Base64.getDecoder().decode(eventBase64);
				String eventDecoded = new String(eventBytes);
				Map<String, Object> map = objectMapper.readValue(eventDecoded, 
				        new TypeReference<Map<String, Object>>(){});
				Document documentEvent = new Document();
				map.forEach(documentEvent::append);
				
				// Stored shape is {createdAt: now, event: {...}}, which is why the queries below
				// address event.eventType and event.data.meta.level.
				Document document = new Document(VARIABLE_TIME_SERIES_NAME, new Date())
						.append("event", documentEvent);
				collection.insertOne(document);
			} catch (Exception e){
				LOGGER.error(e.getMessage());
			}		
		} else {
			LOGGER.info("No system variables were found that were useful for creating a connection to the database");
		}	
	}
	
	@SdkToolMethod(description = "Get a list of event audits that matches the specified name.",
			params = @SdkToolMethod.Param(name = "eventName", description = "The event name."),
			returns = "com.mongodb.client.FindIterable<org.bson.Document>")
	public FindIterable<Document> getAuditList(final String eventName) {
		DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
		if(Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {
			try {
				MongoClient mongoClient = getAuditListClient(ds.getUri());
				MongoDatabase database = mongoClient.getDatabase(ds.getDatabase());
				if(database.listCollectionNames().into(new ArrayList<>()).contains(COLLECTION_NAME)) {					
					MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);	
					// Null is returned both for a missing collection and for a null eventName.
					if (eventName == null) {
						return null;
					}
					// eventName is an unanchored, case-insensitive regex on event.eventType, so
					// "login" matches both "LOGIN" and "userLogin". Only the 20 newest records by
					// createdAt come back.
					return collection.find(Filters.regex("event.eventType", eventName, "i"))
							.sort(Sorts.descending(VARIABLE_TIME_SERIES_NAME)).limit(20);			        
				} else {
					return null;
				}	
			} catch (Exception e){
				// Errors are logged and fall through to the final null, so null can mean no
				// configuration, no collection, no name or a failure.
				LOGGER.error(e.getMessage());
			}		
		} else {
			LOGGER.info("No system variables were found that were useful for creating a connection to the database");
		}	
		return null;
	}

	@SdkToolMethod(description ="Deletes some event audits based off the result (success, failure, unauthorized) and its date.",
			params = @SdkToolMethod.Param(name = "dates", description = "A map that describes the relation between event result and the date it occurred.", 
				type = "java.util.Map<com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData,java.util.Date>"),
			returns = " com.mongodb.client.result.DeleteResult")
	public DeleteResult deleteAudit(final Map<TelbetixBusinessLevelData, Date> dates) {
		DocumentDatabaseDataSource ds = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource();
		if(Optional.ofNullable(ds.getUri()).isPresent() && Optional.ofNullable(ds.getDatabase()).isPresent()) {
			try (MongoClient mongoClient = MongoClients.create(ds.getUri())) {
				MongoDatabase database = mongoClient.getDatabase(ds.getDatabase());
				if(database.listCollectionNames().into(new ArrayList<>()).contains(COLLECTION_NAME)) {					
					MongoCollection<Document> collection = database.getCollection(COLLECTION_NAME);	
					List<Bson> filters = new ArrayList<>();
					// Each map entry adds one condition, records of that level older than that
					// date, and the conditions are joined with or. Entries (A, D1) and (B, D2)
					// delete A records before D1 and B records before D2 and keep the rest.
					dates.forEach((level, date) -> filters.add(Filters.and(Filters.eq("event.data.meta.level", level), Filters.lt(VARIABLE_TIME_SERIES_NAME, date))));
					Bson finalFilter = Filters.or(filters);
					return collection.deleteMany(finalFilter);
				} else {
					return null;
				}	
			} catch (Exception e){
				LOGGER.error(e.getMessage());
				// Unlike the other methods, a delete failure is rethrown after logging;
				// try-with-resources has already closed the client by then.
				throw e;
			}		
		} else {
			LOGGER.info("No system variables were found that were useful for creating a connection to the database");
		}	
		return null;			
	}	
}
