/*
 * Expands an action's fun template into the final fun string in three ordered passes inside a
 * tracing span. Header placeholders are filled first, then body and request parameters, then
 * FormulaUtil evaluates formulas on the result. The body pass parses the body as JSON, accepts two
 * parameter layouts, optionally runs the action's pre transformer, and fills each bracketed
 * parameter name, resolving nested fun values through ActionFunParameterResolver. Because the
 * passes run in this order, text inserted from a header value is scanned again by the body pass's
 * placeholder search.
 */
package com.telbetix.kokos.restapi.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.restapi.dto.ActionParametersRequestDTO;
import com.telbetix.kokos.restapi.model.Action;
import com.telbetix.kokos.restapi.transformer.PreTransformer;
import com.telbetix.kokos.restapi.transformer.PreTransformerContext;
import com.telbetix.kokos.restapi.transformer.TransformerFactory;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to build the fun from headers, body and action fun template
 */
public class ActionFunBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(ActionFunBuilder.class.getName());

  private static final String PREFIX_PLACEHOLDER = "[";
  private static final String SUFFIX_PLACEHOLDER = "]";
  private static final String HEADER_PLACEHOLDER = "*HEADER";
  private static final String BODY_PLACEHOLDER = "*BODY";
  /**
   * Used only in the final pass; the constructor taking it lets callers supply their own instance.
   */
  private final FormulaUtil formulaUtil;

  public ActionFunBuilder() {
    this(new FormulaUtil());
  }

  public ActionFunBuilder(FormulaUtil formulaUtil) {
    this.formulaUtil = formulaUtil;
  }

  /**
   * Build final fun from headers, body and action fun template
   *
   * @param action    the action must have a valid fun
   * @param headers   could be null
   * @param body      could be null
   * @param context   execution context used to resolve formulas
   * @return fun expanded
   */
  public String build(Action action, Map<String, String> headers, byte[] body,
                      ExecutionContext context) throws IOException {

    try (TelbetixSpan span = new TelbetixSpan()) {
      span.startSpan("Generate Fun");
      String funString = action.getFun();

      // Step 1: replace headers and variables from headers
      funString = substituteHeadersAndVariables(headers, funString);

      // Step 2: replace body
      funString = substituteBodyAndVariables(action, body, funString, context);

      // Step 3: evaluate formulas
      funString = formulaUtil.resolveFormulaeInFunString(funString, context);

      return funString;
    }
  }

  /**
   * Replaces [*HEADER] with all headers as Base64-encoded JSON and each [*HEADER.name] with that
   * header's value; a null header map counts as empty.
   */
  String substituteHeadersAndVariables(Map<String, String> headers, String funString) throws JsonProcessingException {
    try (TelbetixSpan span = new TelbetixSpan()){
      span.startSpan("Substitute Headers");
      Map<String, String> headersMap = headers != null ? headers : Map.of();

      String headerString = Base64.getEncoder().encodeToString(ObjectMapperWrapper.getWriter().writeValueAsBytes(headersMap));
      // Base64 output contains no square brackets, so the inserted text cannot form a new
      // placeholder for later passes.
      funString = funString.replace("[" + HEADER_PLACEHOLDER + "]", headerString);

      // handling variables
      Pattern pattern = Pattern.compile("\\[*HEADER\\.(.*?)(])");
      // The leading \[* is a quantifier that can match no bracket, so a match starts at HEADER and
      // group 1 is the name up to the first ]; the matcher scans the string as it was before the
      // loop's replacements.
      Matcher matcher = pattern.matcher(funString);

      while (matcher.find()) {
        String vHeader = matcher.group(1);

        String valueToReplace = "";
        if (headersMap.get(vHeader) != null) {
          valueToReplace = headersMap.get(vHeader);
        }

        // Replaces every occurrence of this header placeholder at once. Lookup is by exact map
        // key, and a missing header becomes an empty string; for example, headers {x-user=bob}
        // turn F(a;[*HEADER.x-user];c) into F(a;bob;c).
        funString = funString.replace("[" + HEADER_PLACEHOLDER + "." + vHeader + "]", valueToReplace);
      }
    }

    return funString;
  }

  String substituteBodyAndVariables(Action action, byte[] bodyByte, String funString, ExecutionContext context) {

    try (TelbetixSpan span = new TelbetixSpan()){
      span.startSpan("Substitute Body");
      // A null body is treated as empty so that encoding and parsing still run.
      byte[] safeBody = bodyByte != null ? bodyByte : new byte[0];

      String bodyString = Base64.getEncoder().encodeToString(safeBody);
      ActionParametersRequestDTO parametersBody = new ActionParametersRequestDTO();
      JsonNode bodyNode = null;
      try {
        bodyNode = ObjectMapperWrapper.getReader().readTree(safeBody);
        if (!bodyNode.isArray()) {
          // need to check if it is a legacy body ActionParametersDTO but readValue on ActionParametersRequestDTO
          // obviously not fail even for ActionParametersDTO, so we need to check the structure and if it is a ActionParametersDTO we need to convert it to ActionParametersRequestDTO
          JsonNode parametersNode = bodyNode.get("parameters");
          // Legacy layout: parameters is an array of objects whose fields are merged into one
          // ordered map, later keys overwriting earlier ones. For example,
          // {"parameters":[{"ESE":"1"},{"COD":"x"}]} gives ESE=1, COD=x; values are taken with
          // asText.
          if (parametersNode != null && parametersNode.isArray()) {
            Map<String, String> legacyParameters = new LinkedHashMap<>();
            for (JsonNode parameterObj : parametersNode) {
              Iterator<Map.Entry<String, JsonNode>> fields = parameterObj.fields();
              while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                legacyParameters.put(field.getKey(), field.getValue().asText());
              }
            }
            parametersBody.setParameters(legacyParameters);
            LOGGER.debug("Body is a legacy ActionParametersDTO");
          }
          else {
            // Any other JSON object is bound directly to the request DTO, whose parameters may
            // stay null.
            parametersBody = ObjectMapperWrapper.getReader().readValue(safeBody, ActionParametersRequestDTO.class);
            if (parametersBody.getParameters() != null) {
              LOGGER.debug("Body is a ActionParametersDTO");

            }
            else {
              LOGGER.debug("Body is not a ActionParametersDTO");
            }
          }
        }
        else {
          LOGGER.debug("Body is a array JSON");
        }
      }
      catch (Exception e) {
        LOGGER.error("Body is not a JSON", e);
      }

      // The pre transformer's non-empty result is stored as parameter PRE_ followed by the alias,
      // so a template can reference it; alias pay is read as [PRE_pay].
      if (action.getTransformerPre() != null && !action.getTransformerPre().isBlank()) {
        PreTransformer transformer = TransformerFactory.getPreTransformer(action.getTransformerPre());

        PreTransformerContext preContext = new PreTransformerContext(bodyNode, action.getTransformerPreVar());
        String preResult = transformer.pre(preContext);

        if (preResult != null && !preResult.isEmpty()) {
          if (parametersBody.getParameters() == null) {
            parametersBody.setParameters(new HashMap<>());
          }
          parametersBody.getParameters().put("PRE_" + action.getAlias(), preResult);
        }
      }

      // Done before the parameter scan; Base64 text has no brackets, so it cannot create parameter
      // placeholders.
      funString = funString.replace("[" + BODY_PLACEHOLDER + "]", bodyString);

      // handling parameters
      Pattern pattern = Pattern.compile("\\[(.*?)(])");
      Matcher matcher = pattern.matcher(funString);

      final Map<String, String> parameters = parametersBody.getParameters();
      while (matcher.find()) {
        String variable = matcher.group(1);
        // Names starting with * are left in place for later passes.
        if (variable.startsWith("*")) {
          continue;
        }

        String valueToReplace = "";
        if (parameters != null && parameters.containsKey(variable)) {
          // Present parameters go through ActionFunParameterResolver, which returns plain values
          // as they are and expands values that parse as a fun.
          valueToReplace = ActionFunParameterResolver.resolve(variable, parameters.get(variable), parameters, context);
        }

        // Replaces every occurrence of the placeholder; a missing or null-map parameter becomes an
        // empty string.
        funString = funString.replace(PREFIX_PLACEHOLDER + variable + "]", valueToReplace);
      }
    }

    return funString;
  }
}
