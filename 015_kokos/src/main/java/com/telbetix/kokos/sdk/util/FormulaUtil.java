/*
 * Resolves formula strings of the form class.object.formula by dispatching a resolver function
 * built from a catalogue template, then reading back one cell from the table it writes.
 * resolveFormulae filters and splits each string and calls resolveFormula for every match. Each
 * resolution runs inside tracing spans.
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
	 * One uppercase class name, then one or more dot segments, then one or more segments led by %,
	 * ; or a dot. For example "AB.CD.EF" matches as class AB, object CD and formula EF.
	 */
	public static final String FORMULA_PATTERN = "^[A-Z]+(\\.[A-Z0-9]+)+([%;.][A-Z0-9/§$]+)+$";

	public Map<String, String> resolveFormulae(final List<String> classObjectFormulae,
			final ExecutionContext context) {
		// Strings that do not match the pattern are dropped. A repeated string is resolved again,
		// and the merge function keeps the later value.
		return classObjectFormulae.stream()
				.filter(cof -> cof.matches(FORMULA_PATTERN))
				.collect(Collectors.toMap(cof -> cof, cof -> {
					// Split on dots: a formula introduced by % stays inside the second segment, so
					// cofSplit[2] exists only when the formula part also uses a dot separator;
					// otherwise the entry resolves to "".
					String[] cofSplit = cof.split("\\.");
					if (cofSplit.length < 3) {
						return "";
					}
					// Only the first three dot parts are used, so for "AB.CD.EF.GH" the formula is
					// EF and GH is ignored.
					String className = cofSplit[0];
					String object = cofSplit[1];
					String formula = cofSplit[2];

					String formulaValue = resolveFormula(formula, className, object, context);
					// A null result is mapped to "" because Collectors.toMap throws
					// NullPointerException on null values.
					return formulaValue != null ? formulaValue : "";
				}, (existingValue, newValue) -> newValue));
	}

	public String resolveFormula(final String formula, final String objectClassName, final String object, final ExecutionContext context) {
		try(TelbetixSpan resolveFormulaSpan = new TelbetixSpan()) {

			resolveFormulaSpan.startSpan("Resolve Formula");

			// The template receives the class name, formula and object in that order.
			String fun = String.format(FunCatalogue.FORMULA_RESOLVER_FUN.getFun(), objectClassName, formula, object);

			// An exception from parsing the fun string is thrown outside the inner try, so it
			// reaches the caller instead of being logged.
			Fun resolverFun = Fun.fromString(fun);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			String result = null;
			try(TelbetixSpan dispatchMeStdSpan = new TelbetixSpan()) {
				dispatchMeStdSpan.startSpan("Dispatch me-std");
				new ServiceCaller().dispatch(resolverFun, context, stream, false);
				TelbetixDataTable response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTable.class);				
				// The wanted cell sits in the first row under the key class%formula. For class AB
				// and formula EF the key is "AB%EF".
				if(response.getRows() != null && !response.getRows().isEmpty() && ((TelbetixDataRow) response.getRows().getFirst()).getCells() != null && ((TelbetixDataRow) response.getRows().getFirst()).getCells().get(objectClassName + "%" + formula) != null) {
					result = ((TelbetixDataCell) ((TelbetixDataRow) response.getRows().getFirst()).getCells().get(objectClassName + "%" + formula)).getValue();
				} else {
					// When a row or the cell is absent, result stays null.
					LOGGER.error("Error while evaluating {}", fun);
				}		
			} catch (Exception e) {
				// A failure in dispatch or in reading the table is only logged, so the caller gets
				// null.
				LOGGER.error("Error while evaluating {}",fun, e);
			}

			return result;
		}
	}

}
