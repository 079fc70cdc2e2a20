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
 * The formula service the SDK's formula FUN names, for the tests: FRM.SOL answers the formula P of
 * the entity class in object 1 for the instance in INPUT, as "&lt;formula&gt; of &lt;instance&gt;".
 */
public class D5_277_02 extends KokosService {

    @ServiceMethod("FRM.SOL")
    public void solve(Fun fun, ExecutionContext context) throws Exception {
        TelbetixDataColumn column = new TelbetixDataColumn();
        // The column is named "<obj1 k>%<P>". For example, k OKNOTE and P TOTAL give
        // "OKNOTE%TOTAL".
        column.setName(fun.getObj1().getK() + "%" + fun.getP());
        writeDataColumns(List.of(column));
        TelbetixDataCell cell = new TelbetixDataCell();
        // One cell of "<P> of <INPUT>". For example, P TOTAL and INPUT N1 give "TOTAL of N1".
        cell.setValue(fun.getP() + " of " + fun.getINPUT());
        TelbetixDataRow row = new TelbetixDataRow();
        // The row's cell is keyed by the same name as the column written above.
        row.getCells().put(column.getName(), cell);
        writeDataRow(row);
    }
}
