/*
 * Serves entity FUNs on the entity class given by object 1's T and P, either through
 * EntityDataToolManager or directly through EntityManager. The write methods CRT, UPD and DEL take
 * the entity code from object 1's K and the attribute values from INPUT pairs. The read methods
 * FND.BID, FND.MNY, FND and PAGE answer rows through write. Bracketed INPUT keys such as FLT, ORD,
 * PRJ, CUR, LIM and IDS are read by input, which turns an absent key into an empty string. The AUD
 * methods call AuditDataToolManager on the audit collection and do not need an entity class.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.entities.EntityManager;
import com.telbetix.kokos.entities.model.CursorWindow;
import com.telbetix.kokos.entities.model.Entity;
import com.telbetix.kokos.entities.model.EntityContext;
import com.telbetix.kokos.entities.model.ProjectionModel;
import com.telbetix.kokos.entities.model.RawFilterModel;
import com.telbetix.kokos.entities.model.RawOrderByModel;
import com.telbetix.kokos.entities.tools.AuditDataToolManager;
import com.telbetix.kokos.entities.tools.EntityDataToolManager;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * A service of the entity tests: the Entity tool (EntityDataToolManager) and the entity manager on
 * the entity class of obj1 (T and P), each entity answered as a row (OBJ = its code, one column per
 * OAV). INPUT: the OAVs of a write as OAV(value) pairs; FLT, ORD, PRJ, CUR and LIM for reads.
 */
public class E23_SVC extends KokosService {

    /**
     * tool.init opens the EntityManager that the tool's calls work through, and try-with-resources
     * closes it once the call has finished. The created entity is answered as a one-row table.
     */
    @ServiceMethod("CRT")
    public void create(Fun fun, ExecutionContext context) throws Exception {
        EntityDataToolManager tool = new EntityDataToolManager();
        try (EntityManager manager = tool.init(context, fun.getObj1().getT(), fun.getObj1().getP())) {
            write(List.of(tool.create(new EntityContext(), fun.getObj1().getK(), oavs(fun))).iterator());
        }
    }

    /**
     * Update answers no rows; only a thrown exception reports a failure.
     */
    @ServiceMethod("UPD")
    public void update(Fun fun, ExecutionContext context) throws Exception {
        EntityDataToolManager tool = new EntityDataToolManager();
        try (EntityManager manager = tool.init(context, fun.getObj1().getT(), fun.getObj1().getP())) {
            tool.update(new EntityContext(), fun.getObj1().getK(), oavs(fun));
        }
    }

    @ServiceMethod("DEL")
    public void delete(Fun fun, ExecutionContext context) throws Exception {
        EntityDataToolManager tool = new EntityDataToolManager();
        try (EntityManager manager = tool.init(context, fun.getObj1().getT(), fun.getObj1().getP())) {
            tool.delete(new EntityContext(), fun.getObj1().getK());
        }
    }

    /**
     * The entity found by its code is wrapped in a single-element list so the shared row writer
     * can answer it.
     */
    @ServiceMethod("FND.BID")
    public void findById(Fun fun, ExecutionContext context) throws Exception {
        EntityDataToolManager tool = new EntityDataToolManager();
        try (EntityManager manager = tool.init(context, fun.getObj1().getT(), fun.getObj1().getP())) {
            write(List.of(tool.findById(new EntityContext(), fun.getObj1().getK())).iterator());
        }
    }

    /**
     * IDS is split on semicolons, so IDS(A;B) looks up A and B. An absent IDS becomes the empty
     * string and splits to a single empty id.
     */
    @ServiceMethod("FND.MNY")
    public void findMany(Fun fun, ExecutionContext context) throws Exception {
        EntityDataToolManager tool = new EntityDataToolManager();
        try (EntityManager manager = tool.init(context, fun.getObj1().getT(), fun.getObj1().getP())) {
            write(tool.findMany(new EntityContext(), Arrays.asList(input(fun, "IDS").split(";")), null));
        }
    }

    /**
     * FND skips the tool and uses the manager directly. An absent FLT or ORD reaches fromString as
     * an empty string.
     */
    @ServiceMethod("FND")
    public void find(Fun fun, ExecutionContext context) throws Exception {
        try (EntityManager manager = new EntityManager(context, fun.getObj1().getT(), fun.getObj1().getP())) {
            write(manager.find(new EntityContext(), RawFilterModel.fromString(input(fun, "FLT")),
                    RawOrderByModel.fromString(input(fun, "ORD")), projection(fun)));
        }
    }

    /** One page after CUR (none: the first page) of LIM entities; the end cursor comes as a message. */
    @ServiceMethod("PAGE")
    public void page(Fun fun, ExecutionContext context) throws Exception {
        // The page starts after the cursor CUR and holds at most LIM entities. LIM has to be
        // present and numeric, or parseInt throws.
        try (EntityManager manager = new EntityManager(context, fun.getObj1().getT(), fun.getObj1().getP())) {
            CursorWindow window = manager.findByCursor(new EntityContext(), RawFilterModel.fromString(input(fun, "FLT")),
                    RawOrderByModel.fromString(input(fun, "ORD")), projection(fun), input(fun, "CUR"), Integer.parseInt(input(fun, "LIM")));
            List<Entity> page = new ArrayList<>();
            // The page is collected into a list first, because its last entity is needed for the
            // end token after the rows are written.
            window.entityIterator().forEachRemaining(page::add);
            write(page.iterator());
            // An empty page writes neither rows nor a cursor message. Otherwise the token encoded
            // from the last entity is what a caller passes back as CUR for the next page.
            if (!page.isEmpty()) {
                writeMessage(TelbetixMessageBuilder.builder().message(window.encodeEndToken(page.getLast())).build());
            }
        }
    }

    /**
     * Columns are written once, taken from the first entity: OBJ, then that entity's OAV keys. An
     * empty iterator writes nothing at all. A later entity with other OAVs still gets a cell for
     * each of its own keys.
     */
    private void write(Iterator<Entity> entities) throws Exception {
        boolean first = true;
        while (entities.hasNext()) {
            Entity entity = entities.next();
            if (first) {
                writeDataColumn(TelbetixDataColumnBuilder.builder().name("OBJ").build());
                for (String oav : entity.getOavs().keySet()) {
                    writeDataColumn(TelbetixDataColumnBuilder.builder().name(oav).build());
                }
                first = false;
            }
            TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder().cell("OBJ", TelbetixDataCellBuilder.builder().objK(entity.getCode()).build());
            // Each value is converted with String.valueOf, so a null value becomes the text null.
            entity.getOavs().forEach((oav, value) -> row.cell(oav, TelbetixDataCellBuilder.builder().objK(String.valueOf(value.getValue())).build()));
            writeDataRow(row.build());
        }
    }

    private static Map<String, String> oavs(Fun fun) {
        // Every OAV(value) pair in INPUT becomes one map entry, with the OAV name as key.
        return RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
    }

    private static String input(Fun fun, String key) {
        String value = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getINPUT(), key);
        // An absent key yields an empty string instead of null, so callers can call isEmpty or
        // split without a null check.
        return value == null ? "" : value;
    }

    private static List<ProjectionModel> projection(Fun fun) {
        String projection = input(fun, "PRJ");
        // Without PRJ the projection is null.
        return projection.isEmpty() ? null : ProjectionModel.fromString(projection);
    }

    /** The Audit tool: AUD.SAV saves INPUT's event (Base64 JSON), AUD.LST lists the types of the events named obj1.k, AUD.DEL deletes the successes before now. */
    @ServiceMethod("AUD.SAV")
    public void saveAudit(Fun fun, ExecutionContext context) {
        // INPUT is passed to saveBase64Audit unchanged as the Base64-encoded event.
        new AuditDataToolManager().saveBase64Audit(fun.getINPUT());
    }

    @ServiceMethod("AUD.LST")
    public void listAudits(Fun fun, ExecutionContext context) throws Exception {
        writeDataColumn(TelbetixDataColumnBuilder.builder().name("TYPE").build());
        // Each audit document answered for object 1's K gives one TYPE row, read from its nested
        // event document's eventType.
        for (Document audit : new AuditDataToolManager().getAuditList(fun.getObj1().getK())) {
            writeDataRow(TelbetixDataRowBuilder.builder().cell("TYPE", TelbetixDataCellBuilder.builder()
                    .objK(audit.get("event", Document.class).getString("eventType")).build()).build());
        }
    }

    @ServiceMethod("AUD.DEL")
    public void deleteAudits(Fun fun, ExecutionContext context) throws Exception {
        // The filter maps SUCCESS to the current time, and the message reports the count, for
        // example 3 deleted.
        long deleted = new AuditDataToolManager().deleteAudit(Map.of(TelbetixBusinessLevelData.SUCCESS, new Date())).getDeletedCount();
        writeMessage(TelbetixMessageBuilder.builder().message(deleted + " deleted").build());
    }
}
