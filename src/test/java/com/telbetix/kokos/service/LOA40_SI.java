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
 * The LOA40_SI transaction the MCP tests call through KS_LOA40: one row with its return code
 * (*SUCCESS, or the INPUT's code(...)) and the processed object (the FUN's object 1 code).
 */
public class LOA40_SI extends KokosService {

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
