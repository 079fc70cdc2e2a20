/*
 * Resolves class/object formula references by filling the FunCatalogue formula-resolver template,
 * dispatching it through ServiceCaller and reading one cell of the returned data table.
 * resolveFormulae keeps only references matching FORMULA_PATTERN, splits each into class, object
 * and formula, and passes them to resolveFormula. Failures come back as null from resolveFormula
 * and as an empty string in the resolveFormulae map.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormulaUtil.class.getName());
    /**
     * Needs an uppercase class name, at least one dotted segment and at least one segment led by
     * '%', ';' or '.', so "CLS.OBJ%F1" matches with a single dot.
     */
    public static final String FORMULA_PATTERN = "^[A-Z]+(\\.[A-Z0-9]+)+([%;.][A-Z0-9/§$]+)+$";

    public Map<String, String> resolveFormulae(List<String> classObjectFormulae, ExecutionContext context) {
        return classObjectFormulae.stream()
                .filter(cof -> cof.matches(FORMULA_PATTERN))
                .collect(Collectors.toMap(
                        cof -> cof,
                        cof -> {
                            String[] cofSplit = cof.split("\\.");
                            // A matching reference can still split into fewer than three parts:
                            // "CLS.OBJ%F1" gives two and maps to "", while "CLS.OBJ.F1.X" uses
                            // only F1 as the formula.
                            if (cofSplit.length < 3) {
                                return "";
                            }
                            String className = cofSplit[0];
                            String object = cofSplit[1];
                            String formula = cofSplit[2];

                            String formulaValue = resolveFormula(formula, className, object, context);

                            return formulaValue != null ? formulaValue : "";
                        },
                        (existingValue, newValue) -> newValue
                ));
    }

    public String resolveFormula(String formula, String objectClassName, String object, ExecutionContext context) {
        // The outer span covers the whole resolution and the inner one only dispatch and parsing;
        // try-with-resources closes both on return or exception.
        try (TelbetixSpan resolveFormulaSpan = new TelbetixSpan()) {
            resolveFormulaSpan.startSpan("Resolve Formula");
            String fun = String.format(FunCatalogue.FORMULA_RESOLVER_FUN.getFun(), objectClassName, formula, object);

            Fun resolverFun = Fun.fromString(fun);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            String result = null;

            try (TelbetixSpan dispatchMeStdSpan = new TelbetixSpan()) {
                dispatchMeStdSpan.startSpan("Dispatch me-std");
                new ServiceCaller().dispatch(resolverFun, context, stream, false);
                TelbetixDataTable response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTable.class);

                // The answer is the first row's cell keyed by class, '%' and formula, e.g.
                // "CLS%F1"; a missing row, cell map or key is logged and leaves result null.
                if (response.getRows() == null ||
                        response.getRows().isEmpty() ||
                        response.getRows().getFirst().getCells() == null ||
                        response.getRows().getFirst().getCells().get(objectClassName + "%" + formula) == null) {
                    LOGGER.error("Error while evaluating {}", fun);
                } else {
                    result = response.getRows().getFirst().getCells().get(objectClassName + "%" + formula).getValue();
                }
            } catch (Exception e) {
                // Dispatch or parse failures are logged and yield null, but an exception from
                // building the Fun above reaches the caller.
                LOGGER.error("Error while evaluating {}", fun, e);
            }
            return result;
        }
    }
}
