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
  /**
   * logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(FormulaUtilImpl.class.getName());

  /**
   * resolveFormula calls the formula resolver fun of the catalogue and reads the
   * value of the cell named objectClassName%formula from the first returned row
   *
   * @param formula
   * @param objectClassName
   * @param object
   * @param context
   * @return formula value
   */
  @Override
  public String resolveFormula(String formula, String objectClassName, String object,
                                    ExecutionContext context) {
    // The resolver fun template takes its placeholders in the order class, formula, object, so the
    // arguments must follow that order.
    final String fun = String.format(FunCatalogue.FORMULA_RESOLVER_FUN.getFun(), objectClassName, formula, object);

    // get the fun object to dispatch
    Fun resolverFun = Fun.fromString(fun);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    try {

      ServiceCaller caller = new ServiceCaller();

      // dispatch the call
      caller.dispatch(resolverFun, context, stream, false);

      // get the result as obj
      TelbetixDataTable response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTable.class);

      // Any missing piece of the response (no rows, no cells, no cell named class%formula) is
      // treated as a failed evaluation and logged, not thrown.
      if (response.getRows() != null && response.getRows().size() > 0 && response.getRows().get(0).getCells() != null
          && response.getRows().get(0).getCells().get(objectClassName + "%" + formula) != null) {
        return response.getRows().get(0).getCells().get(objectClassName + "%" + formula).getValue();
      } else {
        LOGGER.error("Error while evaluating " + fun);
      }

    } catch (Exception e) {
      // Dispatch and parsing failures are swallowed here too; callers must handle a null result in
      // every failure case.
      LOGGER.error("Error while evaluating " + fun, e);
    }

    // -----------------------------------------------------------------
    // last resort value
    // -----------------------------------------------------------------
    return null;
  }

}
