/*
 * Answers an HTTP health check by logging in to the AS400 connection manager with the service-user
 * credentials, running a fixed Fun through FunExecutor and turning its XML result into a
 * WorkzResponseDto sent as JSON with status 200. The login's session id, CCSID and dataq timeout
 * are put into the user properties of a freshly built context before the Fun runs. The XML is
 * converted by XMLConverter into JSON, read back as a TelbetixDataTree, and each top-level child
 * becomes a CheckEntry whose status comes from keyword matching; the overall status is the worst
 * of them. Logout runs in a finally block once login has succeeded, and any exception yields a 500
 * JSON error body.
 */
package com.telbetix.kokos.as400proxy.handler;

import com.telbetix.as400.connector.ConnectionManager;
import com.telbetix.as400.connector.conf.LoginResponse;
import com.telbetix.kokos.as400proxy.configuration.ConfigurationManager;
import com.telbetix.kokos.as400proxy.connector.FunExecutor;
import com.telbetix.kokos.as400proxy.xml.XMLConverter;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.HttpHandler;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.HttpRequest;
import com.telbetix.kokos.sdk.entrypoint.restapi.handler.httpAdapters.HttpResponse;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.dto.workz.CheckEntry;
import com.telbetix.kokos.sdk.model.dto.workz.WorkzResponseDto;
import com.telbetix.kokos.sdk.model.dto.workz.WorkzStatus;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkzHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkzHandler.class);

    /**
     * Parsed with Fun.fromString both when executing and when converting the XML, so it must stay
     * parsable there.
     */
    private static final String WORKZ_CHECK_FUN = "F(TRE;A\u00a3MOPE_01A;)";

    @Override
    public void handle(final HttpRequest request, final HttpResponse response) throws InterruptedException {

        try {
            final Fun fun = Fun.fromString(WORKZ_CHECK_FUN);
            final ExecutionContext context = createServiceUserContext();

            final ConnectionManager connectionManager = ConfigurationManager.getInstance().getConnectionManager();
            final int ccsid = ConfigurationManager.getInstance().getServiceUserCredentials().getCcsid();
            final int timeout = ConfigurationManager.getInstance().getAs400ConnectionPoolDataqTimeout();
            final String username = ConfigurationManager.getInstance().getServiceUserCredentials().getUsername();
            final String password = ConfigurationManager.getInstance().getServiceUserCredentials().getPassword();
            final String environment = ConfigurationManager.getInstance().getServiceUserCredentials().getAs400Environment();

            // The username is passed both as the login user and as the last argument.
            final LoginResponse loginResponse = connectionManager.login(
                    username,
                    password,
                    environment,
                    ccsid,
                    username);

            loginResponse.toXmlString();

            // These are written into the context's user before executeFun is called, so the
            // executor receives them through the context.
            context.getUser().getProperties().put("AS400_SESSION_ID", loginResponse.getSessionId());
            context.getUser().getProperties().put("AS400_CCSID", String.valueOf(ccsid));
            context.getUser().getProperties().put("AS400_DATAQ_TIMEOUT", String.valueOf(timeout));

            // The inner try makes logout run whether execution, conversion or sending fails; a
            // logout error is only logged, so it never replaces the original exception.
            try {
                final String xml = new FunExecutor().executeFun(fun, context);

                final TelbetixDataTree tree = extractTreeFromXml(xml);
                final WorkzResponseDto workzResponse = convertTreeToWorkzResponse(tree);

                response.send(200, workzResponse.toJsonBytes());
            } finally {
                try {
                    connectionManager.logout(loginResponse.getSessionId(), ccsid);
                } catch (Exception e) {
                    LOGGER.error("Error during logout", e);
                }
            }
        } catch (Exception e) {
            // Catches failures from login as well as from the inner block, since logout has
            // already been attempted there.
            LOGGER.error("Error in WorkzHandler", e);
            // Escape the message so the error body stays valid JSON
            final String message = e.getMessage() == null ? null
                    : e.getMessage().replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("\n", "\\n").replace("\r", "\\r");
            final String errorMessage = String.format("{\"error\": \"%s\"}", message);
            response.send(500, errorMessage.getBytes(StandardCharsets.UTF_8));
        }
    }

    private WorkzResponseDto convertTreeToWorkzResponse(final TelbetixDataTree tree) {
        final WorkzResponseDto.Builder builder = WorkzResponseDto.builder();

        // A null or childless tree reports UP with no checks.
        if (tree == null || tree.getChildren() == null || tree.getChildren().isEmpty()) {
            return builder.status(WorkzStatus.UP).build();
        }

        // Convert each child node to a CheckEntry
        final List<CheckEntry> checks = new ArrayList<>();
        // Only direct children of the root become checks; deeper nodes matter only by making their
        // parent UP.
        for (TelbetixDataNode node : tree.getChildren()) {
            CheckEntry check = convertNodeToCheckEntry(node);
            checks.add(check);
        }
        builder.checks(checks);

        // Calculate the overall status based on individual checks
        WorkzStatus overallStatus = calculateOverallStatus(checks);
        builder.status(overallStatus);

        return builder.build();
    }

    private CheckEntry convertNodeToCheckEntry(final TelbetixDataNode node) {
        final CheckEntry check = new CheckEntry();

        // Set the name from the node or use a default
        String name = node.getName();
        // Name falls back to the node value, then to "Unknown" when both are null or empty.
        if (name == null || name.isEmpty()) {
            name = node.getValue();
            if (name == null || name.isEmpty()) {
                name = "Unknown";
            }
        }
        check.setName(name);

        // Determine status from node attributes
        WorkzStatus status = determineStatusFromNode(node);
        check.setStatus(status);

        // Add details if available
        String detail = buildDetailFromNode(node);
        if (detail != null && !detail.isEmpty()) {
            check.setDetail(detail);
        }

        return check;
    }

    /**
     * With value "E01" and an obj whose type is "X" and param null, the result is "E01 - Type: X,
     * Param: , Code: E01", so a non-empty value appears twice.
     */
    private String buildDetailFromNode(final TelbetixDataNode node) {
        final StringBuilder detail = new StringBuilder();

        // Check for value attribute
        if (node.getValue() != null && !node.getValue().isEmpty()) {
            detail.append(node.getValue());
        }

        // Check for obj attributes
        if (node.getObj() != null) {
            if (!detail.isEmpty()) {
                detail.append(" - ");
            }
            final TelbetixDataObj obj = node.getObj();
            // A null value still allows the summary if type or param is set; when type, param and
            // value are all null nothing is added, and an otherwise empty builder yields null.
            if (obj.getT() != null || obj.getP() != null || node.getValue() != null) {
                detail.append(String.format("Type: %s, Param: %s, Code: %s",
                        obj.getT() != null ? obj.getT() : "",
                        obj.getP() != null ? obj.getP() : "",
                        node.getValue() != null ? node.getValue() : ""));
            }
        }

        // Returning null instead of an empty string lets the caller leave the detail unset.
        return !detail.isEmpty() ? detail.toString() : null;
    }

    private WorkzStatus determineStatusFromNode(final TelbetixDataNode node) {
        // Nodes with children are considered up
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            return WorkzStatus.UP;
        }

        // Check values for error indicators
        String combined = getString(node);

        // Matching is by lowercase substring and DOWN words are tested first, so text holding both
        // "error" and "warn" is DOWN, and a word such as "download" also counts as "down".
        if (combined.contains("error") || combined.contains("fail") || combined.contains("down")) {
            return WorkzStatus.DOWN;
        } else if (combined.contains("warn") || combined.contains("degraded")) {
            return WorkzStatus.DEGRADED;
        }

        // Default to UP
        return WorkzStatus.UP;
    }

    /**
     * Builds "value name" plus " type param value" when obj exists: value "OK", name "Disk", type
     * "WARN" and null param give "ok disk warn  ok", which makes the node DEGRADED.
     */
    private static String getString(TelbetixDataNode node) {
        String value = node.getValue() != null ? node.getValue().toLowerCase() : "";
        String name = node.getName() != null ? node.getName().toLowerCase() : "";

        // Also check in obj attributes
        String combined = value + " " + name;
        if (node.getObj() != null) {
            final TelbetixDataObj obj = node.getObj();
            String objInfo = String.format("%s %s %s",
                    obj.getT() != null ? obj.getT().toLowerCase() : "",
                    obj.getP() != null ? obj.getP().toLowerCase() : "",
                    node.getValue() != null ? node.getValue().toLowerCase() : "");
            combined += " " + objInfo;
        }
        return combined;
    }

    /**
     * DOWN outranks DEGRADED, which outranks UP: a single DOWN check makes the whole response
     * DOWN.
     */
    private WorkzStatus calculateOverallStatus(final List<CheckEntry> checks) {
        if (checks == null || checks.isEmpty()) {
            return WorkzStatus.UP;
        }

        boolean hasDown = false;
        boolean hasDegraded = false;

        for (final CheckEntry check : checks) {
            if (check.getStatus() == WorkzStatus.DOWN) {
                hasDown = true;
            } else if (check.getStatus() == WorkzStatus.DEGRADED) {
                hasDegraded = true;
            }
        }

        if (hasDown) {
            return WorkzStatus.DOWN;
        } else if (hasDegraded) {
            return WorkzStatus.DEGRADED;
        } else {
            return WorkzStatus.UP;
        }
    }

    private ExecutionContext createServiceUserContext() {
        final ExecutionContext context = new ExecutionContext();

        final KokosUser user = new KokosUser();
        user.setUsername(ConfigurationManager.getInstance().getServiceUserCredentials().getUsername());
        user.setApp(ConfigurationManager.getInstance().getServiceUserCredentials().getAs400Environment());
        user.setDevice("W");

        // A mutable empty map is needed because handle adds the AS400 properties to it after
        // login.
        final Map<String, String> properties = new HashMap<>();
        user.setProperties(properties);

        context.setUser(user);
        return context;
    }

    private TelbetixDataTree extractTreeFromXml(final String xml) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final StringReader stringReader = new StringReader(xml);
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        // External entities are disabled on the factory before the reader is created, so the
        // setting applies to this parse.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        final XMLEventReader reader = factory.createXMLEventReader(stringReader);
        final TelbetixDataStructurePrinter telbetixDataTreePrinter = new TelbetixDataStructurePrinter();

        // Try-with-resources closes the converter before the buffer is read, so all output is in
        // out by then.
        try (final XMLConverter handler = new XMLConverter(reader, telbetixDataTreePrinter, null)) {
            // The converter writes the tree as JSON into out, which is then read back as a
            // TelbetixDataTree.
            handler.parseDocument(out, Fun.fromString(WORKZ_CHECK_FUN), List.of());
        }

        // The JSON bytes written by the converter are deserialised straight into the tree type.
        final TelbetixDataTree workzTree = ObjectMapperWrapper.getReader().readValue(out.toByteArray(), TelbetixDataTree.class);
        LOGGER.info("Successfully extracted tree from XML response");
        return workzTree;
    }

}
