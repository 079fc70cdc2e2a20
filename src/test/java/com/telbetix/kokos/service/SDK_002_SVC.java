package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.dao.FlowTrackingDAO;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The service the tests of parts 002/030 call on a started micro executor: the app and session
 * a FUN runs with, flow steps, and the resumption of failed flows.
 */
public class SDK_002_SVC extends KokosService {

    /**
     * One row: the app, the user, the app's registry aliases and its data sources' classes ("k=v",
     * sorted, comma-joined).
     */
    @ServiceMethod("APP")
    public void app(Fun fun, ExecutionContext context) throws Exception {
        // Copying into a TreeMap sorts by key, so the joined text is the same whatever order the
        // registry map iterates in; an app with no aliases gives an empty string.
        String aliases = new TreeMap<>(context.getApp().getRegistry().getAliases()).entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
        String sources = new TreeMap<>(context.getApp().getDataSources()).entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().getClass().getSimpleName()).collect(Collectors.joining(","));
        // Map.of rejects null values, so a null app or username throws NullPointerException before
        // anything is written.
        table(Map.of("APP", context.getUser().getApp(), "USER", context.getUser().getUsername(), "ALIASES", aliases, "SOURCES", sources));
    }

    /** One row: the session variable named by object 1. */
    @ServiceMethod("VAR")
    public void variable(Fun fun, ExecutionContext context) throws Exception {
        // String.valueOf turns a missing variable into the text "null", which Map.of would
        // otherwise reject with a NullPointerException.
        table(Map.of("VALUE", String.valueOf(context.getVariableContext().getVariables().get(fun.getObj1().getK()))));
    }

    /** A flow step: one row with object 1's code. */
    @ServiceMethod("STEP")
    public void step(Fun fun, ExecutionContext context) throws Exception {
        table(Map.of("STEP", fun.getObj1().getK()));
    }

    /**
     * Answers an ERROR message in mode PN instead of throwing, and writes no columns or rows.
     */
    @ServiceMethod("FAIL")
    public void fail(Fun fun, ExecutionContext context) throws Exception {
        writeMessage(TelbetixMessageBuilder.builder().gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                .mode(TelbetixMessage.TelbetixMessageMode.PN).message("step failed").build());
    }

    /** Resumes the flows that failed or were left running in the last hour. */
    @ServiceMethod("RESUME")
    public void resume(Fun fun, ExecutionContext context) throws Exception {
        FlowTrackingDAO.checkForRunningOrFailedFlow();
    }

    /**
     * Writes the columns first, then one row. Columns follow key order through the TreeMap: APP,
     * USER, ALIASES, SOURCES go out as ALIASES, APP, SOURCES, USER.
     */
    private void table(Map<String, String> values) throws Exception {
        List<TelbetixDataColumn> columns = new ArrayList<>();
        TelbetixDataRow row = new TelbetixDataRow();
        for (Map.Entry<String, String> value : new TreeMap<>(values).entrySet()) {
            TelbetixDataColumn column = new TelbetixDataColumn();
            column.setName(value.getKey());
            columns.add(column);
            TelbetixDataCell cell = new TelbetixDataCell();
            cell.setValue(value.getValue());
            row.getCells().put(value.getKey(), cell);
        }
        writeDataColumns(columns);
        writeDataRow(row);
    }
}
