/*
 * Resolves a formula against an object by filling a catalogue template into a resolver Fun and
 * dispatching it through ServiceCaller into an in-memory buffer. The buffered bytes are then read
 * back as a data table, and one cell's string value is returned; on any failure it logs and
 * returns null.
 */
package com.telbetix.kokos.sdk.rpgle.util;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.rpgle.caller.ServiceCaller;
import com.telbetix.kokos.sdk.util.FormulaUtil;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaUtilImpl extends FormulaUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(FormulaUtilImpl.class.getName());

    public String resolveFormula(String formula, String objectClassName, String object, ExecutionContext context) {
        // The template's placeholders are filled in order: class name, formula, then object.
        String fun = String.format(FunCatalogue.FORMULA_RESOLVER_FUN.getFun(), objectClassName, formula, object);
        Fun resolverFun = Fun.fromString(fun);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // Dispatch writes its whole output into the buffer, which must finish before the bytes
            // are parsed below.
            new ServiceCaller().dispatch(resolverFun, context, stream, false);
            TelbetixDataTable response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTable.class);
            // the resolved value is in the first row, in the cell keyed "<objectClassName>%<formula>"
            if(response.getRows() == null || response.getRows().isEmpty() || response.getRows().getFirst().getCells() == null || response.getRows().getFirst().getCells().get(objectClassName + "%" + formula) == null) {
                // Missing rows, cells or key give null instead of an exception.
                LOGGER.error("Error while evaluating {}", fun);
                return null;
            } else {
                return response.getRows().getFirst().getCells().get(objectClassName + "%" + formula).getValue();
            }
        } catch (Exception e) {
            // Dispatch or parse errors also give null, so callers cannot tell a failure from an
            // absent value.
            LOGGER.error("Error while evaluating {}", fun, e);
            return null;
        }
    }

}
