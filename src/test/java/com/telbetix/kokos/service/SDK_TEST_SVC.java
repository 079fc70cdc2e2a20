package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;

import java.util.List;

/**
 * A service the SDK tests call through a started micro executor: GREET answers one row holding
 * the FUN's object 1 code and the user.
 */
public class SDK_TEST_SVC extends KokosService {

    /**
     * One column, then one row whose cell is keyed by the column name GREETING. Object 1 code K1
     * for user JOHN gives "Hello K1 from JOHN".
     */
    @ServiceMethod("GREET")
    public void greet(Fun fun, ExecutionContext context) throws Exception {
        TelbetixDataColumn column = new TelbetixDataColumn();
        column.setName("GREETING");
        column.setTitle("Greeting");
        writeDataColumns(List.of(column));
        TelbetixDataCell cell = new TelbetixDataCell();
        cell.setValue("Hello " + fun.getObj1().getK() + " from " + context.getUser().getUsername());
        TelbetixDataRow row = new TelbetixDataRow();
        row.getCells().put("GREETING", cell);
        writeDataRow(row);
    }
}
