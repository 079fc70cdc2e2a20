/*
 * Read-only view of one batch execution record stored as a BSON document. The static from method
 * copies the document's _id and seven named fields into String fields, and the getters expose
 * them. BatchLogRepository builds every instance it returns through from. The class annotation
 * ties the entity to the OKBCHLOG type code that EntityBootstrap registers.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.annotations.Description;
import com.telbetix.kokos.sdk.entity.annotations.Id;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixOav;
import com.telbetix.kokos.sdk.entity.annotations.TelbetixObj;
import com.telbetix.kokos.sdk.entity.model.AbstractEntity;

import org.bson.Document;
import org.bson.types.ObjectId;

@TelbetixObj(type = "OKBCHLOG", description = "Batch Fun Execution")
public class BatchLog extends AbstractEntity {

    /**
     * Holds the document _id as text. For an ObjectId key this is its 24-character hex form, which
     * can be passed back to findById.
     */
    @Id
    @TelbetixOav(id = "I/01", type = "OKBCHLOG", description = "Id")
    private String id;

    @Description
    @TelbetixOav(id = "I/02", type = "", description = "Job Id")
    private String jobId;

    @TelbetixOav(id = "I/03", type = "", description = "Fun")
    private String fun;

    @TelbetixOav(id = "I/04", type = "", description = "Last Update")
    private String lastUpdated;

    @TelbetixOav(id = "I/05", type = "", description = "Microexecutor")
    private String microExecutorId;

    @TelbetixOav(id = "I/06", type = "", description = "Progress")
    private String progress;

    @TelbetixOav(id = "I/07", type = "", description = "Scheduled Job ID")
    private String scheduledJobId;

    @TelbetixOav(id = "I/08", type = "", description = "Status")
    private String status;

    /**
     * Returns null for a null document, so the repository loops can drop it. Any other document
     * yields an entity, even one with none of the expected keys, and those fields stay null.
     */
    public static BatchLog from(Document doc) {
        if (doc == null) {
            return null;
        }
        BatchLog entity = new BatchLog();
        Object idVal = doc.get("_id");
        // An ObjectId becomes its hex string. Any other non-null _id type, such as a string or
        // number, uses toString, and a missing _id leaves id null.
        if (idVal instanceof ObjectId objectId) {
            entity.id = objectId.toHexString();
        } else if (idVal != null) {
            entity.id = idVal.toString();
        }
        // Each value is stored as text whatever its BSON type, so a numeric progress of 75 reads
        // back as "75". An absent key gives null.
        entity.jobId = MongoDocumentMapper.asString(doc.get("jobId"));
        entity.fun = MongoDocumentMapper.asString(doc.get("fun"));
        entity.lastUpdated = MongoDocumentMapper.asString(doc.get("lastUpdated"));
        entity.microExecutorId = MongoDocumentMapper.asString(doc.get("microExecutorId"));
        entity.progress = MongoDocumentMapper.asString(doc.get("progress"));
        entity.scheduledJobId = MongoDocumentMapper.asString(doc.get("scheduledJobId"));
        entity.status = MongoDocumentMapper.asString(doc.get("status"));
        return entity;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getJobId() { return jobId; }
    public void setJobId(String jobId) { this.jobId = jobId; }
    public String getFun() { return fun; }
    public void setFun(String fun) { this.fun = fun; }
    public String getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(String lastUpdated) { this.lastUpdated = lastUpdated; }
    public String getMicroExecutorId() { return microExecutorId; }
    public void setMicroExecutorId(String microExecutorId) { this.microExecutorId = microExecutorId; }
    public String getProgress() { return progress; }
    public void setProgress(String progress) { this.progress = progress; }
    public String getScheduledJobId() { return scheduledJobId; }
    public void setScheduledJobId(String scheduledJobId) { this.scheduledJobId = scheduledJobId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
