package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The A37 listener setup in the tests: MAT.TAG answers each setup tag of section T002 with a table
 * (section EMPTY has no class row); EVT.RUN, the exit the setup names, records the INPUT of each
 * event it runs for, and fails for an INPUT holding FAIL.
 */
public class LOA37_SE extends KokosService {

    public static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();

    @ServiceMethod("MAT.TAG")
    public void tag(Fun fun, ExecutionContext context) throws Exception {
        String tag = fun.getP();
        if (tag.contains("A37.SUPPRV")) {
            table(new String[]{"Active"}, new String[]{"1"});
        } else if (tag.contains("A37.CLSSEZ")) {
            table(new String[]{"Pgm", "EvtTTL"}, fun.getObj1().getK().equals("EMPTY") ? null : new String[]{"EVT.RUN", "60000"});
        } else if (tag.contains("A37.CNFSEZ")) {
            table(new String[]{"Name", "Value"}, new String[]{"MODE", "TEST"});
        } else if (tag.contains("::SUB)")) {
            table(new String[]{"Cod"}, new String[]{"ORD"});
        } else if (tag.contains("A37.SUBVAR")) {
            table(new String[]{"Var", "Value"}, new String[]{"CODE", "X"});
        } else if (tag.contains("A37.MSGVAR")) {
            table(new String[]{"Name"}, new String[]{"ORDER"});
        }
    }

    @ServiceMethod("EVT.RUN")
    public void run(Fun fun, ExecutionContext context) throws Exception {
        RUNS.add(fun.getINPUT());
        if (fun.getINPUT().contains("FAIL")) {
            writeMessage(TelbetixMessageBuilder.builder().gravity(TelbetixMessage.TelbetixMessageGravity.ERROR)
                    .mode(TelbetixMessage.TelbetixMessageMode.PN).message("exit failed").build());
        }
    }

    private void table(String[] names, String[] values) throws Exception {
        List<TelbetixDataColumn> columns = new ArrayList<>();
        TelbetixDataRow row = new TelbetixDataRow();
        for (int i = 0; i < names.length; i++) {
            TelbetixDataColumn column = new TelbetixDataColumn();
            column.setName(names[i]);
            columns.add(column);
            if (values != null) {
                TelbetixDataCell cell = new TelbetixDataCell();
                cell.setValue(values[i]);
                row.getCells().put(names[i], cell);
            }
        }
        writeDataColumns(columns);
        if (values != null) {
            writeDataRow(row);
        }
    }
}
