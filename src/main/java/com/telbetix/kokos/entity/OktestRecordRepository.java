/*
 * In-memory repository for OktestRecord rows that serves every read from one immutable list and
 * refuses every write. Listing queries hand the whole list to the base class and findById scans
 * the same list. save, deleteById and updateById each throw UnsupportedOperationException, so the
 * row set never changes while the process runs.
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;

import java.util.List;

/**
 * Read-only fixture repository.  Always returns a hard-coded set of
 * ten rows regardless of the context the caller passes.
 */
public class OktestRecordRepository extends EntityRepository<OktestRecord> {

    /**
     * List.of yields an unmodifiable list, so no holder of it can add or remove rows; identifiers
     * run TST001 to TST010, and only TST010 has status FAIL.
     */
    private static final List<OktestRecord> STORE = List.of(
            new OktestRecord("TST001", "Entity manager init",           "PASS", "1", "20250101"),
            new OktestRecord("TST002", "Register explicit repository",  "PASS", "1", "20250101"),
            new OktestRecord("TST003", "Scan and register repository",  "PASS", "2", "20250102"),
            new OktestRecord("TST004", "Get repository by class",       "PASS", "1", "20250102"),
            new OktestRecord("TST005", "Get repository by class name",  "PASS", "2", "20250103"),
            new OktestRecord("TST006", "EXB columns declaration order", "PASS", "2", "20250103"),
            new OktestRecord("TST007", "EXB row OAV cell values",       "PASS", "3", "20250104"),
            new OktestRecord("TST008", "TRE node emission",             "PASS", "3", "20250104"),
            new OktestRecord("TST009", "Null OAV field → empty string", "PASS", "3", "20250105"),
            new OktestRecord("TST010", "Repository not found throws",   "FAIL", "1", "20250105")
    );

    /**
     * Ignores the context; every call yields the same ten rows in declaration order (the query is
     * then applied in memory).
     */
    @Override
    protected FindResult<OktestRecord> executeDataSourceQuery(EntityRepositoryContext context, EntityQuery query) {
        return FindResult.of(STORE);
    }

    @Override
    public OktestRecord findById(EntityRepositoryContext context, Object id) {
        // Linear search by exact, case-sensitive equals, called on the given id, which therefore
        // must be non-null; "TST004" returns the "Get repository by class" row, while "tst004" or
        // the Integer 4 match nothing and yield null.
        return STORE.stream().filter(r -> id.equals(r.getId())).findFirst().orElse(null);
    }

    @Override
    public OktestRecord save(EntityRepositoryContext context, OktestRecord entity) {
        // Writes fail the same way for every input, before the context or entity is looked at.
        throw new UnsupportedOperationException("read-only showcase repository");
    }

    @Override
    public void deleteById(EntityRepositoryContext context, Object id) {
        throw new UnsupportedOperationException("read-only showcase repository");
    }

    @Override
    public OktestRecord updateById(EntityRepositoryContext context, Object id, OktestRecord entity) {
        throw new UnsupportedOperationException("read-only showcase repository");
    }

    @Override
    public void close() {
        // Nothing to release: the rows live in memory.
    }
}
