/*
 * Resolves formulas written as Class.Object.Formula. A resolver fun is built from the FunCatalogue
 * template and dispatched, and the value is read from the cell keyed "Class%Formula" in the first
 * row of the returned table. resolveFormulae filters the inputs by pattern and maps each kept
 * formula string to its resolved value, or to "" when none is found.
 */
package com.telbetix.kokos.sdk.util;

import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunCatalogue;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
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
   * Matches an uppercase head, one or more dot segments of uppercase letters or digits, then one
   * or more segments led by %, ; or . that may also hold / § $. "CLS.OBJ.F1" matches.
   */
  public static final String FORMULA_PATTERN = "^[A-Z]+(\\.[A-Z0-9]+)+([%;.][A-Z0-9/§$]+)+$";

  public Map<String, String> resolveFormulae(
      List<String> classObjectFormulae, ExecutionContext context) {
    // Strings that do not match are dropped from the result. For duplicate strings the later
    // mapping wins, which gives the same value.
    return classObjectFormulae.stream()
        .filter(cof -> cof.matches(FORMULA_PATTERN))
        .collect(
            Collectors.toMap(
                formula -> formula,
                cof -> {
                  // "CLS.OBJ.F1" gives class CLS, object OBJ and formula F1, and any further dot
                  // segments are ignored. "CLS.OBJ%A" matches the pattern but splits into only two
                  // parts, so it maps to "".
                  String[] cofSplited = cof.split("\\.");
                  if (cofSplited.length < 3) {
                    return "";
                  }
                  String className = cofSplited[0];
                  String object = cofSplited[1];
                  String formula = cofSplited[2];
                  String formulaValue = resolveFormula(formula, className, object, context);
                  return formulaValue != null ? formulaValue : "";
                },
                (existingValue, newValue) -> newValue));
  }

  /**
   * Fills the template in the order class, formula, object. Returns null when dispatch or parsing
   * fails or the cell is absent; errors are logged, not thrown. Both spans are closed by
   * try-with-resources.
   */
  public String resolveFormula(
      String formula, String objectClassName, String object, ExecutionContext context) {
    try (TelbetixSpan resolveFormulaSpan = new TelbetixSpan()) {
      resolveFormulaSpan.startSpan("Resolve Formula");
      String fun = String.format(FunCatalogue.FORMULA_RESOLVER_FUN.getFun(), objectClassName, formula, object);
      Fun resolverFun = Fun.fromString(fun);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      String result = null;
      try (TelbetixSpan dispatchMeStdSpan = new TelbetixSpan()) {
        dispatchMeStdSpan.startSpan("Dispatch me-std");
        new ServiceCaller().dispatch(resolverFun, context, stream, false);
        TelbetixDataTable response =
            ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTable.class);
        // Each step is checked, from rows to first row to cells to the keyed cell, before the
        // value is read, so a partial table logs an error instead of failing.
        if (response.getRows() != null
            && response.getRows().size() > 0
            && response.getRows().get(0).getCells() != null
            && response
                    .getRows()
                    .get(0)
                    .getCells()
                    .get(objectClassName + "%" + formula)
                != null) {
          result =
              response
                  .getRows()
                  .get(0)
                  .getCells()
                  .get(objectClassName + "%" + formula)
                  .getValue();
        } else {
          LOGGER.error("Error while evaluating " + fun);
        }
      } catch (Exception e) {
        LOGGER.error("Error while evaluating " + fun, e);
      }
      return result;
    }
  }
}
