package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.restapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.telbetix.kokos.dispatcher.configuration.ActionAliasConfiguration;
import com.telbetix.kokos.dispatcher.configuration.KokosDispatcherConfiguration;
import com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.HandlerUtils;
import com.telbetix.kokos.dispatcher.model.Action;
import com.telbetix.kokos.dispatcher.model.ActionParametersRequestDTO;
import com.telbetix.kokos.dispatcher.model.ActionsConfig;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.ApiErrorHandler;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.FormulaUtil;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes configured actions based on an alias in the URL, building the FUN dynamically from
 * request headers, body placeholders and logical variables.
 *
 * <p>Key steps:
 * 1) Extract alias from path; resolve matching action definition via {@link ActionAliasConfiguration}.
 * 2) Substitute placeholders (headers, body, variables) inside the FUN definition.
 * 3) Resolve formula references (&obj*) by invoking the formula service.
 * 4) Dispatch the assembled FUN through {@link HandlerUtils}, or report a bad request when the alias is unknown.
 */
public class ActionHandler extends Handler.Abstract {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionHandler.class.getName());

    private final String PREFIX_PLACEHOLDER = "[";
    private final String SUFFIX_PLACEHOLDER = "]";

    private final String BODY_PLACEHOLDER = "*BODY";
    private final String HEADER_PLACEHOLDER = "*HEADER";

    private final String FUN_OBJECT_PLACEHOLDER = "&obj";

    private ActionAliasConfiguration actionAliasConfiguration;

    /**
     * Constructor for ActionHandler.
     *
     * @param actionAliasConfiguration the service for action alias configuration
     */
    public ActionHandler(ActionAliasConfiguration actionAliasConfiguration) {
        this.actionAliasConfiguration = actionAliasConfiguration;
    }

    /**
     * Handles an action request by assembling and executing a FUN based on request data and config.
     * A missing alias is reported via {@link ApiErrorHandler}.
     *
     * @param request  the request
     * @param response the response
     * @param callback the callback completing the response
     * @return always true
     * @throws Exception if handling fails
     */
    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Handle request");

            // Resolve the user from the __kokos_user request attribute
            KokosUser user = (KokosUser) request.getAttribute("__kokos_user");
            ExecutionContext context = KokosDispatcherConfiguration.createContext(user);

            // Extract last segment of the URI to use as the action alias
            LinkedList<String> listParts = new LinkedList<>(Arrays.asList(request.getHttpURI().getPath().split("/")));
            String alias = listParts.getLast();

            // Load action configuration for the current environment and locate matching alias (case-insensitive)
            ActionsConfig actionsConfig = this.actionAliasConfiguration.getActionsConfigByEnv(user.getApp());
            Optional<Action> actionOpt = actionsConfig.getActions().stream().filter(e -> alias.equalsIgnoreCase(e.getAlias())).findFirst();

            if (actionOpt.isPresent()) {
                // Assemble the final FUN string via placeholder substitution, then dispatch
                Action action = actionOpt.get();
                String funString = generateFun(request, context, action.getFun());
                Fun fun = Fun.fromString(funString);

                // Async flag comes from the action definition
                HandlerUtils.dispatchFun(request,
                        response,
                        callback,
                        context,
                        fun,
                        action.getAsync(),
                        true);
            } else {
                // No matching alias -> respond 400 Bad Request with details
                ApiErrorHandler.badRequest(response, callback, "bad request, missing alias url param");
            }

        }
        return true;
    }

    /**
     * Generates the FUN string, substituting headers, body, and formulae.
     *
     * @param request     the request
     * @param context     the execution context
     * @param funString   the initial FUN string
     * @return the processed FUN string
     * @throws IOException if an I/O error occurs
     */
    private String generateFun(Request request,
            ExecutionContext context,
            String funString) throws IOException {
        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Generate Fun");

            // Apply placeholder substitution in a deterministic order: headers -> body vars -> formulae
            funString = this.substituteHeadersAndVariables(request, funString);

            funString = this.substituteBodyAndVariables(request, funString);

            funString = this.substituteAndResolveFormulae(request, context, funString);

            return funString;
        }
    }

    /**
     * Substitutes headers and header variables in the FUN string.
     *
     * @param request   the request
     * @param funString the FUN string
     * @return the FUN string with headers substituted
     * @throws JsonProcessingException if an error occurs during JSON processing
     */
    private String substituteHeadersAndVariables(Request request,
            String funString) throws JsonProcessingException {
        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Substitute Headers");

            // Support full-headers placeholder: [*HEADER] -> Base64-encoded JSON map
            HttpFields headers = request.getHeaders();
            Map<String, String> headersMap = new HashMap<>();
            headers.forEach(field -> headersMap.put(field.getName(), field.getValue()));
            String headerString = Base64.getEncoder().encodeToString(ObjectMapperWrapper.getWriter().writeValueAsBytes(headersMap));
            funString = funString.replace(PREFIX_PLACEHOLDER + HEADER_PLACEHOLDER + SUFFIX_PLACEHOLDER, headerString);

            // Support single-header placeholders: [*HEADER.<name>]
            Pattern pattern = Pattern.compile("\\["+HEADER_PLACEHOLDER+"\\.(.*?)(\\])");
            Matcher matcher = pattern.matcher(funString);
            while (matcher.find()) {
                String vHeader = matcher.group(1);
                String valueToReplace = "";
                if (headers.get(vHeader) != null) {
                    valueToReplace = headers.get(vHeader);
                }
                funString = funString.replace(PREFIX_PLACEHOLDER + HEADER_PLACEHOLDER + "." + vHeader + SUFFIX_PLACEHOLDER, valueToReplace);
            }
            return funString;
        }
    }

    /**
     * Substitutes body and body variables in the FUN string.
     *
     * @param request   the request
     * @param funString the FUN string
     * @return the FUN string with body substituted
     * @throws IOException if an I/O error occurs
     */
    private String substituteBodyAndVariables(Request request,
            String funString) throws IOException {
        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Substitute Body");

            // Capture raw body for *BODY placeholder and potential JSON placeholders
            byte[] bodyByte = BufferUtil.toArray(Content.Source.asByteBuffer(request));
            String bodyString = Base64.getEncoder().encodeToString(bodyByte);
            ActionParametersRequestDTO parametersBody = new ActionParametersRequestDTO();
            // If body looks like an array JSON, skip deep inspection; otherwise try to parse known DTO
            try {
                JsonNode bodyNode = ObjectMapperWrapper.getReader().readTree(bodyByte);
                if (!bodyNode.isArray()) {
                    parametersBody = ObjectMapperWrapper.getReader().readValue(bodyByte, ActionParametersRequestDTO.class);
                    if (parametersBody.getParameters() != null) {
                        LOGGER.debug("Body is a ActionParametersDTO");
                    } else {
                        LOGGER.debug("Body is not a ActionParametersDTO");
                    }
                } else {
                    LOGGER.debug("Body is a array JSON");
                }
            } catch (Exception e) {
                LOGGER.debug("Body is not a JSON: {}", e);
            }
            // Replace [*BODY] placeholder with Base64-encoded raw body content
            funString = funString.replace(PREFIX_PLACEHOLDER + BODY_PLACEHOLDER + SUFFIX_PLACEHOLDER, bodyString);
            // Replace [<var>] placeholders from DTO parameters parsed out of the body
            Pattern pattern = Pattern.compile("\\[(.*?)(\\])");
            Matcher matcher = pattern.matcher(funString);
            while (matcher.find()) {
                String variable = matcher.group(1);
                String valueToReplace = "";
                if (parametersBody.getParameters() != null && parametersBody.getParameters().containsKey(variable)) {
                    valueToReplace = (String) parametersBody.getParameters().get(variable);
                }
                funString = funString.replace(PREFIX_PLACEHOLDER + variable + SUFFIX_PLACEHOLDER, valueToReplace);
            }
            return funString;
        }
    }

    /**
     * Substitutes and resolves formulae in the FUN string.
     *
     * @param request     the request
     * @param context     the execution context
     * @param funString   the FUN string
     * @return the FUN string with formulae resolved
     */
    private String substituteAndResolveFormulae(Request request,
            ExecutionContext context,
            String funString) {
        // Short-circuit when there are no formula placeholders to resolve
        if (!funString.contains(FUN_OBJECT_PLACEHOLDER)) {
            return funString;
        }

        try (TelbetixSpan span = new TelbetixSpan()) {
            span.startSpan("Generate Formulae");
            Fun fun = Fun.fromString(funString);

            // Support &objN references, convert them into formula keys and resolve in batch
            Pattern pattern = Pattern.compile(FUN_OBJECT_PLACEHOLDER +"(.*?)(\\s|\\z|\\)|;)");
            Matcher matcher = pattern.matcher(funString);
            List<String> valuesToResolve = new ArrayList<>();
            while (matcher.find()) {
                String captured = matcher.group(1);
                String objNum = captured.substring(0, 1);
                FunObject obj = null;
                String oldValue = FUN_OBJECT_PLACEHOLDER + captured;
                switch (objNum) {
                    case "1":
                        obj = fun.getObj1();
                        break;
                    case "2":
                        obj = fun.getObj2();
                        break;
                    case "3":
                        obj = fun.getObj3();
                        break;
                    case "4":
                        obj = fun.getObj4();
                        break;
                    case "5":
                        obj = fun.getObj5();
                        break;
                    case "6":
                        obj = fun.getObj6();
                        break;
                }
                if (obj == null || obj.getT().isEmpty() || obj.getK().isEmpty()) {
                    funString = funString.replace(oldValue, "");
                } else {
                    String classObjFormula = obj.getT() + obj.getP() + "." + obj.getK() + "." + captured.substring(2, captured.length());
                    funString = funString.replace(oldValue, classObjFormula);
                    valuesToResolve.add(classObjFormula);
                }

            }
            try (TelbetixSpan resolveSpan = new TelbetixSpan()) {
                resolveSpan.startSpan("Resolve Formulae");
                Map<String, String> resolvedFormulas = new FormulaUtil().resolveFormulae(valuesToResolve, context);
                for (Map.Entry<String, String> entry : resolvedFormulas.entrySet()) {
                    funString = funString.replace(entry.getKey(), entry.getValue());
                }
            }
            return funString;
        }
    }

}
