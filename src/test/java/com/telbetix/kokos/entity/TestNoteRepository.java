/*
 * Keeps TestNote entities in a static TreeMap keyed by id string, shared by every instance in the
 * JVM. The data-source query hands back every stored note in ascending key order and ignores the
 * query. Lookups, deletes and updates turn the id argument into a string with String.valueOf, so
 * an Integer 5 finds the key "5".
 */
package com.telbetix.kokos.entity;

import com.telbetix.kokos.sdk.entity.query.EntityQuery;
import com.telbetix.kokos.sdk.entity.repository.EntityRepository;
import com.telbetix.kokos.sdk.entity.repository.EntityRepositoryContext;
import com.telbetix.kokos.sdk.entity.repository.FindResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * TestNote rows in memory, by code; the query runs in memory (the repository's default plan).
 */
public class TestNoteRepository extends EntityRepository<TestNote> {

    /**
     * Static and never cleared here, so notes saved by one test stay visible to the next; the
     * TreeMap orders ids as strings, so "10" comes before "9".
     */
    public static final Map<String, TestNote> NOTES = new TreeMap<>();

    @Override
    protected FindResult<TestNote> executeDataSourceQuery(EntityRepositoryContext context, EntityQuery query) {
        // The values are copied into a new list, so a caller changing the result leaves the map as
        // it is.
        return FindResult.of(new ArrayList<>(NOTES.values()));
    }

    @Override
    public TestNote findById(EntityRepositoryContext context, Object id) {
        return NOTES.get(String.valueOf(id));
    }

    @Override
    public TestNote save(EntityRepositoryContext context, TestNote entity) {
        // Saves under the entity's own id, whereas updateById keys by its id argument, so an
        // update can store a note under a key that differs from its getId().
        NOTES.put(entity.getId(), entity);
        return entity;
    }

    @Override
    public void deleteById(EntityRepositoryContext context, Object id) {
        NOTES.remove(String.valueOf(id));
    }

    @Override
    public TestNote updateById(EntityRepositoryContext context, Object id, TestNote entity) {
        NOTES.put(String.valueOf(id), entity);
        return entity;
    }

    @Override
    public void close() {
    }
}
