package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The LOA40_SI transaction the MCP tests call through KS_LOA40: one row with its return code
 * (*SUCCESS, or the INPUT's code(...)) and the processed object (the FUN's object 1 code). IMP.DAT, which
 * MU_250_00 calls, creates an entity of object 1's type from its INPUT and answers the new code in RetOgg.
 */
public class LOA40_SI extends KokosService {

    /** The entities IMP.DAT created: code, the INPUT it was created from. */
    public static final Map<String, String> ENTITIES = new ConcurrentHashMap<>();

    @ServiceMethod("IMP.DAT")
    public synchronized void importData(Fun fun, ExecutionContext context) throws Exception {
        String code = fun.getObj1().getT() + (ENTITIES.size() + 1);
        ENTITIES.put(code, fun.getINPUT());
        writeDataColumns(List.of(column("RetOgg", "Oggetto")));
        TelbetixDataRow row = new TelbetixDataRow();
        row.getCells().put("RetOgg", cell(code));
        row.getCells().get("RetOgg").setObj(new TelbetixDataObj(fun.getObj1().getT(), "", code));
        writeDataRow(row);
    }

    @ServiceMethod("UPD")
    public void update(Fun fun, ExecutionContext context) throws Exception {
        writeDataColumns(List.of(column("C1", "Return\nCode"), column("C2", "Oggetto\nTrattato"),
                column("C3", "Return\nDescription")));
        String code = fun.getINPUT() != null && fun.getINPUT().startsWith("code(") ? "*ERROR" : "*SUCCESS";
        TelbetixDataRow row = new TelbetixDataRow();
        row.getCells().put("C1", cell(code));
        row.getCells().put("C2", cell(fun.getObj1().getK()));
        row.getCells().put("C3", cell("Invalid code-Missing data"));
        writeDataRow(row);
    }

    private static TelbetixDataColumn column(String name, String title) {
        TelbetixDataColumn column = new TelbetixDataColumn();
        column.setName(name);
        column.setTitle(title);
        return column;
    }

    private static TelbetixDataCell cell(String value) {
        TelbetixDataCell cell = new TelbetixDataCell();
        cell.setValue(value);
        return cell;
    }
}
