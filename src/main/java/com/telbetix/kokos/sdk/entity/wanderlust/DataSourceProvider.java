package com.telbetix.kokos.sdk.entity.wanderlust;

import com.telbetix.kokos.sdk.entity.wanderlust.model.EntitySlice;
import com.telbetix.kokos.sdk.entity.wanderlust.model.definition.WanderlustEntitySliceDefinition;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.Iterator;

/**
 * Holds the slices of a secondary data source, read once from its iterator, and gives them back by
 * the value of their key OAV. Closing it closes the slice repository they came from.
 */
public abstract class DataSourceProvider implements AutoCloseable {

    private final ExecutionContext context;
    private final WanderlustEntitySliceDefinition definition;
    private final String oavKey;
    private final WanderlustSliceRepository dao;

    protected DataSourceProvider(ExecutionContext context, WanderlustEntitySliceDefinition definition,
            Iterator<EntitySlice> iterator, String oavKey, WanderlustSliceRepository dao) {
        this.context = context;
        this.definition = definition;
        this.oavKey = oavKey;
        this.dao = dao;
    }

    public abstract EntitySlice get(String valueOfKey) throws Exception;

    public String getOavKey() {
        return oavKey;
    }

    public ExecutionContext getContext() {
        return context;
    }

    public WanderlustEntitySliceDefinition getDefinition() {
        return definition;
    }

    public WanderlustSliceRepository getDao() {
        return dao;
    }

    @Override
    public void close() throws Exception {
        dao.close();
    }
}
