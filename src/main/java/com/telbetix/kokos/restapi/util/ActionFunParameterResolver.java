/*
 * Checks fun text and expands parameter values that are themselves funs, substituting their
 * placeholders recursively. isFunTemplate checks only the outer F(...;...;...) shape, while isFun
 * accepts whatever LegacyFunParser parses without a RuntimeException. resolve returns plain values
 * unchanged, fills bracketed names in fun values from the same parameter map, and evaluates
 * formulas when a context is given. A set of keys being resolved stops circular references.
 */
package com.telbetix.kokos.restapi.util;

import com.telbetix.kokos.sdk.fun.LegacyFunParser;
import com.telbetix.kokos.sdk.model.ExecutionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ActionFunParameterResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(ActionFunParameterResolver.class);
  /**
   * Requires F( followed by three fields separated by two semicolons and a closing parenthesis,
   * with anything after it; DOTALL lets the tail span lines. For example, F(A;B;C)x matches and
   * [ESE] does not.
   */
  private static final Pattern FUN_TEMPLATE_PATTERN = Pattern.compile(
      "^F\\([^;]*;[^;]*;[^;]*\\).*$", Pattern.DOTALL
  );
  private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\[(.*?)]");

  private ActionFunParameterResolver() {
    // Utility class.
  }

  public static boolean isFunTemplate(String funTemplate) {
    return funTemplate != null && FUN_TEMPLATE_PATTERN.matcher(funTemplate.trim()).matches();
  }

  public static boolean isFun(String value) {
    if (value == null || value.isBlank()) {
      return false;
    }
    try {
      new LegacyFunParser().parse(value.trim());
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Throws IllegalArgumentException for null text or text without the F(...;...;...) shape after
   * trimming.
   */
  public static void requireFunTemplate(String funTemplate) {
    if (!isFunTemplate(funTemplate)) {
      throw new IllegalArgumentException(
          "Action fun must be a FUN template starting with F(...;...;...), not a free placeholder (e.g. [ESE])"
      );
    }
  }

  public static String resolve(String parameterKey, String value, Map<String, String> parameters,
      ExecutionContext context) {
    return resolve(parameterKey, value, parameters, context, new HashSet<>());
  }

  private static String resolve(String parameterKey, String value, Map<String, String> parameters,
      ExecutionContext context, Set<String> resolving) {
    if (value == null) {
      return "";
    }
    // A null value resolves to an empty string, and a value the parser rejects is returned
    // unchanged, with no substitution.
    if (!isFun(value)) {
      return value;
    }
    // A key already in the set means a cycle: if A's value holds [B] and B's holds [A], the inner
    // visit to A returns A's raw value.
    if (parameterKey != null && !resolving.add(parameterKey)) {
      LOGGER.warn("Circular FUN parameter reference involving '{}', leaving value unresolved", parameterKey);
      return value;
    }
    try {
      String nested = substitutePlaceholders(value, parameters, context, resolving);
      // With a null context only placeholder substitution is done.
      if (context != null) {
        nested = new FormulaUtil().resolveFormulaeInFunString(nested, context);
      }
      return nested;
    } finally {
      // Removing the key afterwards lets the same parameter appear in separate branches without
      // being reported as circular.
      if (parameterKey != null) {
        resolving.remove(parameterKey);
      }
    }
  }

  private static String substitutePlaceholders(String funString, Map<String, String> parameters,
      ExecutionContext context, Set<String> resolving) {
    // With no parameters the text comes back with its placeholders still in place, whereas
    // ActionFunBuilder blanks unmatched ones.
    if (parameters == null || parameters.isEmpty()) {
      return funString;
    }
    Matcher matcher = PLACEHOLDER_PATTERN.matcher(funString);
    StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      String variable = matcher.group(1);
      if (variable.startsWith("*")) {
        // Names starting with * are written back unchanged.
        matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(0)));
        continue;
      }
      // A missing name resolves through an empty string to "", since blank text is never a fun.
      String raw = parameters.getOrDefault(variable, "");
      String resolved = resolve(variable, raw, parameters, context, resolving);
      // quoteReplacement makes $ and \ in resolved values literal instead of group references.
      matcher.appendReplacement(result, Matcher.quoteReplacement(resolved));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
