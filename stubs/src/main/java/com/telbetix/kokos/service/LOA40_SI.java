/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's LOA40_SI, the transaction service that writes entities. IMP.DAT (MU_250_00 calls it)
 * creates an entity of object 1's type from its INPUT, logs it, and answers its new code (the type and a number
 * counted from 1 in this program) in RetOgg. UPD (KS_LOA40 calls it) updates the entity of object 1's code: one row
 * with the return code, *SUCCESS, or *ERROR ("Invalid code-Missing data") when object 1 has no code, and the
 * processed object.
 */
public class LOA40_SI extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LOA40_SI.class);
    private static final AtomicInteger CREATED = new AtomicInteger();

    @ServiceMethod("IMP.DAT")
    public void importData(Fun fun, ExecutionContext context) throws Exception {
        String code = fun.getObj1().getT() + CREATED.incrementAndGet();
        LOGGER.info("Entity {} created: {}", code, fun.getINPUT());
        writeDataColumns(List.of(TelbetixDataColumnBuilder.builder().name("RetOgg").title("Oggetto").build()));
        writeDataRow(TelbetixDataRowBuilder.builder()
                .cell("RetOgg", TelbetixDataCellBuilder.builder().value(code).obj(fun.getObj1().getT(), "", code).build()).build());
    }

    @ServiceMethod("UPD")
    public void update(Fun fun, ExecutionContext context) throws Exception {
        writeDataColumns(List.of(TelbetixDataColumnBuilder.builder().name("C1").title("Return\nCode").build(),
                TelbetixDataColumnBuilder.builder().name("C2").title("Oggetto\nTrattato").build(),
                TelbetixDataColumnBuilder.builder().name("C3").title("Return\nDescription").build()));
        boolean failed = fun.getObj1().getK().isBlank();
        writeDataRow(TelbetixDataRowBuilder.builder()
                .cell("C1", TelbetixDataCellBuilder.builder().value(failed ? "*ERROR" : "*SUCCESS").build())
                .cell("C2", TelbetixDataCellBuilder.builder().value(fun.getObj1().getK()).build())
                .cell("C3", TelbetixDataCellBuilder.builder().value(failed ? "Invalid code-Missing data" : "").build()).build());
    }
}
