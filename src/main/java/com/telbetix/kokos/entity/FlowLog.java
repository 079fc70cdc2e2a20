/*
 * Read-only view of one flow execution record stored as a BSON document. The static from method
 * copies the document's _id and nine named fields into String fields, and the getters expose them.
 * FlowLogRepository creates every instance it returns through from. The annotations bind the
 * entity to the OKFLWLOG type code registered in EntityBootstrap.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;

import org.bson.Document;
import org.bson.types.ObjectId;

@TelbetixObj(type = "OKFLWLOG", description = "Flow Execution")
public class FlowLog extends AbstractEntity {

    /**
     * Holds the _id as text, in its 24-character hex form for an ObjectId key. Records with
     * ObjectId keys can be fetched again through findById, while records with other key types
     * cannot.
     */
    @Id
    @TelbetixOav(id = "I/01", type = "OKFLWLOG", description = "Id")
    private String id;

    @Description
    @TelbetixOav(id = "I/02", type = "", description = "Flow Id")
    private String flowId;

    @TelbetixOav(id = "I/03", type = "", description = "Flow Name")
    private String flowName;

    @TelbetixOav(id = "I/04", type = "", description = "Last Update")
    private String lastUpdated;

    @TelbetixOav(id = "I/05", type = "", description = "Last Step")
    private String lastStep;

    @TelbetixOav(id = "I/06", type = "", description = "Progress")
    private String progress;

    /**
     * Kept as text like every field here, so a stored count of 4 reads back as "4".
     */
    @TelbetixOav(id = "I/07", type = "", description = "Number of steps executed")
    private String steps;

    @TelbetixOav(id = "I/08", type = "", description = "Status")
    private String status;

    @TelbetixOav(id = "I/09", type = "", description = "App")
    private String app;

    @TelbetixOav(id = "I/10", type = "", description = "User ID")
    private String user;

    /**
     * A null document gives null, which the repository filters out. Any other document gives an
     * entity, with null in each field whose key is absent.
     */
    public static FlowLog from(Document doc) {
        if (doc == null) {
            return null;
        }
        FlowLog entity = new FlowLog();
        Object idVal = doc.get("_id");
        // ObjectId keys become hex strings. Other non-null key types fall back to toString, and a
        // missing _id leaves id null.
        if (idVal instanceof ObjectId objectId) {
            entity.id = objectId.toHexString();
        } else if (idVal != null) {
            entity.id = idVal.toString();
        }
        // Values pass through asString, so any BSON type, numbers and dates included, is kept as
        // its toString text.
        entity.flowId = MongoDocumentMapper.asString(doc.get("flowId"));
        entity.flowName = MongoDocumentMapper.asString(doc.get("flowName"));
        entity.lastUpdated = MongoDocumentMapper.asString(doc.get("lastUpdated"));
        entity.lastStep = MongoDocumentMapper.asString(doc.get("lastStep"));
        entity.progress = MongoDocumentMapper.asString(doc.get("progress"));
        entity.steps = MongoDocumentMapper.asString(doc.get("steps"));
        entity.status = MongoDocumentMapper.asString(doc.get("status"));
        entity.app = MongoDocumentMapper.asString(doc.get("app"));
        entity.user = MongoDocumentMapper.asString(doc.get("user"));
        return entity;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFlowId() { return flowId; }
    public void setFlowId(String flowId) { this.flowId = flowId; }
    public String getFlowName() { return flowName; }
    public void setFlowName(String flowName) { this.flowName = flowName; }
    public String getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(String lastUpdated) { this.lastUpdated = lastUpdated; }
    public String getLastStep() { return lastStep; }
    public void setLastStep(String lastStep) { this.lastStep = lastStep; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
    public String getSteps() { return steps; }
    public void setSteps(String steps) { this.steps = steps; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
}
