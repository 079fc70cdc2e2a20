package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The service the part 025 tests call through a started micro executor: a FUN that outlasts its
 * timeout, an authorization FUN, a batch FUN held until a test releases it, and one that writes a
 * single value (a table of one cell named VALUE).
 */
public class SDK_TEST_025 extends KokosService {

    /** Released by a test once it has seen executeBatchFun answer. */
    public static final CountDownLatch BATCH_GATE = new CountDownLatch(1);

    @ServiceMethod("SLOW")
    public void slow(Fun fun, ExecutionContext context) throws Exception {
        Thread.sleep(10_000);
        writeValue("too late");
    }

    /** The authorization FUN: OK for JOHN, a refusal for anybody else. */
    @ServiceMethod("AUTH")
    public void authorize(Fun fun, ExecutionContext context) throws Exception {
        Map<String, String> input = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());
        String user = input.get("USER");
        writeMessage(TelbetixMessageBuilder.builder()
                .message("JOHN".equals(user) ? "OK" : user + " may not run " + input.get("SERVICE"))
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .build());
    }

    @ServiceMethod("BATCH")
    public void batch(Fun fun, ExecutionContext context) throws Exception {
        BATCH_GATE.await(30, TimeUnit.SECONDS);
        writeValue("done " + context.getBatchContext().getBatchJobId());
    }

    public void writeValue(String value) throws Exception {
        TelbetixDataColumn column = new TelbetixDataColumn();
        column.setName("VALUE");
        writeDataColumns(List.of(column));
        TelbetixDataCell cell = new TelbetixDataCell();
        cell.setValue(value);
        TelbetixDataRow row = new TelbetixDataRow();
        row.getCells().put("VALUE", cell);
        writeDataRow(row);
    }
}
