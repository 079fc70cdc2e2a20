package com.telbetix.kokos.dsl.config;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.util.FormulaUtilImpl;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Delegates variable resolution of {@link ITelbetixVariableManager} to the configured variable
callback and resolves the formulae found in a line with {@link #resolveFormulae(String, ExecutionContext)}. */
public class TelbetixFormulaManager extends ITelbetixVariableManager {

  public TelbetixFormulaManager(Fun fun, ExecutionContext context) {
    super(fun, context);
  }

  @Override
  public Map<String, String> resolveFromEntityOav(
      ExecutionContext context, String type, String parameter, String code, String oavId)
      throws Exception {
    // Looked up on every call, so the callback currently configured in the singleton is used, not
    // one captured at construction.
    return KokosScpConfiguration.getInstance()
        .getVariableCallback()
        .resolveFromEntityOav(context, type, parameter, code, oavId);
  }

  @Override
  public String resolveFromCache(ExecutionContext context, String variableName) throws Exception {
    return KokosScpConfiguration.getInstance().getVariableCallback().resolveFromCache(context, variableName);
  }

  // pattern to identify formulae with percentage (e.g.: %A39(...)) or semicolon (e.g.:
  // ZERO;COLOR)
  public static final String SIMPLE_FORMULA_PATTERN = ".*[%;].*";

  /**
   * Tokens are split on spaces, '=' and parentheses, and only tokens containing '%' or ';' are
   * sent for evaluation. A formula whose arguments contain spaces is split into separate pieces.
   */
  public String resolveFormulae(String line, ExecutionContext context) {

    TelbetixSpan formulaSpan = new TelbetixSpan().startSpan("Formulae Resolution in Interpreter");

    // split the line into tokens using a regex that matches spaces and =()
    List<String> strFoumulae = tokenizeString(line);

    // Filter formulae
    List<String> formulaeToSolve = strFoumulae.stream().filter(this::isValidFormula).toList();

    // Solve formulae
    Map<String, String> evaluatedFormulae =
        new FormulaUtilImpl().resolveFormulae(formulaeToSolve, context);

    // Replace formulae in line
    if (evaluatedFormulae != null && !evaluatedFormulae.isEmpty()) {
      for (Map.Entry<String, String> entry : evaluatedFormulae.entrySet()) {
        String key = entry.getKey();
        // A null result becomes an empty string, so an unresolved formula is removed from the line
        // rather than written as "null".
        String value = entry.getValue() != null ? entry.getValue() : "";
        // Each key is replaced wherever it occurs in the whole line, not just at its token
        // position. A key that is a substring of another key can therefore change part of the
        // longer one, depending on map iteration order.
        line = line.replace(key, value);
      }
    }

    // The span is ended only on normal return; an exception from evaluation leaves it open.
    formulaSpan.endSpan();
    return line;
  }

  /**
   * Returns true if the token contains a formula, i.e. it matches the pattern.
   *
   * @param token the string to validate
   * @return true if the string contains a formula
   */
  private boolean isValidFormula(String token) {
    // Pattern.matches needs the whole token to match, so the leading and trailing ".*" are what
    // make a '%' or ';' anywhere in the token count.
    return Pattern.matches(SIMPLE_FORMULA_PATTERN, token);
  }

  /**
   * A leading separator yields an empty first token. It contains no '%' or ';', so the filter
   * drops it.
   */
  private List<String> tokenizeString(String inputString) {
    // Regular expression to match spaces and the specified characters
    String regex = "[ =()]+";

    // Pattern object to compile the regex
    Pattern pattern = Pattern.compile(regex);

    // Split the inputString using the regex pattern
    String[] tokens = pattern.split(inputString);

    // Strip a leading and a trailing double quote from each token
    return Arrays.stream(tokens).map(token -> token.replaceAll("^\"|\"$", "")).toList();
  }
}
