/*
 * Exposes the MCP tools held by the ToolsConfigLoader singleton through four service methods: a
 * table listing every tool across capabilities, a detail screen for one tool, a direct execution
 * of one tool, and a reload of the configuration. The detail and execution paths share extractId
 * and findToolById, which walk each capability and its tool keys in the loader's order. Each
 * listing row and detail screen embeds a generated FUN that calls EXE.TOO on this same service,
 * with one INPUT placeholder per property of the tool's JSON input schema. A missing id, an
 * unknown tool or a tool that cannot be instantiated is written as an ERROR message and ends the
 * call early.
 */
package com.telbetix.kokos.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.config.ToolsConfigLoader;
import com.telbetix.kokos.mcp.server.connectors.ContextualDataProvider;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.mcp.server.factory.ToolSpecificationFactory;
import com.telbetix.kokos.mcp.server.factory.UnifiedCapabilitiesManager;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.annotations.DocsService;
import com.telbetix.kokos.sdk.annotations.DocsServiceMethod;
import com.telbetix.kokos.sdk.annotations.DocsServiceParam;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.SchSection;
import com.telbetix.kokos.sdk.model.data.SectionComponent;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSch;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@DocsService(name = "KS_197_04A", description = "MCP Tools Management")
public class KS_197_04A extends KokosService {

    /**
     * Pairs a matched tool with the capability it was found under, because the loader is keyed by
     * capability and tool key, and the execution path needs both to build the tool spec.
     */
    private record FoundTool(McpTool tool, String capability) {}

    @DocsServiceMethod(
        component = "EXB",
        function  = "ALL.TOO",
        description  = "returns all registered MCP tools as a TelbetixDataTable (EXB)"
    )
    @ServiceMethod("ALL.TOO")
    public void getAllTools(Fun fun, ExecutionContext context) throws Exception {
        ToolsConfigLoader loader = ToolsConfigLoader.getInstance();
        // Column names must match the cell keys used in writeDataRow below; ID is hidden, while
        // DIESIS_FUN carries the ready-to-run execution FUN.
        writeDataColumns( Arrays.asList(new TelbetixDataColumn[] {
            TelbetixDataColumnBuilder.builder().name("ID").title("Id").visible(false).build(),
            TelbetixDataColumnBuilder.builder().name("NAME").title("Name").build(),
            TelbetixDataColumnBuilder.builder().name("CAPABILITY").title("Capability").build(),
            TelbetixDataColumnBuilder.builder().name("DESCRIPTION").title("Description").build(),
            TelbetixDataColumnBuilder.builder().name("FUN").title("FUN").build(),
            TelbetixDataColumnBuilder.builder().name("GRAPHQL").title("GraphQL").build(),
            TelbetixDataColumnBuilder.builder().name("DIESIS_FUN").title("Diesis FUN").visible(true).build()
        }));
        // The nested walk yields one row per capability and tool key pair; a tool key whose lookup
        // returns null is skipped rather than producing an empty row.
        for (String capability : loader.getCapabilities()) {
            for (String toolKey : loader.getToolKeys(capability)) {
                McpTool tool = loader.getTool(capability, toolKey);
                if (tool == null) continue;
                // GraphQL text is read only when the tool has a query object; a missing query and
                // missing query text both become an empty cell.
                String graphql = tool.getQuery() != null ? nvl(tool.getQuery().getGraphql(), "") : "";
                // Name falls back to the tool key when unset, and the other text cells fall back
                // to empty strings, so no cell carries null.
                writeDataRow(TelbetixDataRowBuilder.builder()
                    .cell("ID",          TelbetixDataCellBuilder.builder().value(tool.getKey()).build())
                    .cell("NAME",        TelbetixDataCellBuilder.builder().value(nvl(tool.getName(), toolKey)).build())
                    .cell("CAPABILITY",  TelbetixDataCellBuilder.builder().value(capability).build())
                    .cell("DESCRIPTION", TelbetixDataCellBuilder.builder().value(nvl(tool.getDescription(), "")).build())
                    .cell("FUN",         TelbetixDataCellBuilder.builder().value(nvl(tool.getFun(), "")).build())
                    .cell("GRAPHQL",     TelbetixDataCellBuilder.builder().value(graphql).build())
                    .cell("DIESIS_FUN",  TelbetixDataCellBuilder.builder().value(
                                             buildFunToolExecution(tool.getKey(), tool.getSchema())).build())
                    .build());
            }
        }
    }

    @DocsServiceMethod(
        component = "SCH",
        function  = "GET.TOO",
        p = @DocsServiceParam(param = "id(tool_id)"),
        description  = "returns the full detail of a single MCP tool as a TelbetixSch (SCH)"
    )
    @ServiceMethod("GET.TOO")
    public void getToolById(Fun fun, ExecutionContext context) throws Exception {
        // extractId has already written the error message when the id is missing, so returning
        // here avoids a second message.
        String id = extractId(fun);
        if (id == null) return;

        // The id may match either a tool key or a tool name; the first match in loader order wins.
        Optional<FoundTool> result = findToolById(id);
        if (result.isEmpty()) { writeError("Tool not found: " + id); return; }

        McpTool found = result.get().tool();
        String foundCapability = result.get().capability();
        String graphql = found.getQuery() != null ? nvl(found.getQuery().getGraphql(), "") : "";

        // All detail rows go into one column section SA, with each child section holding a single
        // labelled component; LAB rows show plain text and JSO rows show JSON-like content.
        SchSection sA = new SchSection();
        sA.setId("SA");
        sA.setLayout("column");

        sA.getSections().add(schSection("S1", "LAB", "Name",        nvl(found.getName(), id),          null));
        sA.getSections().add(schSection("S2", "LAB", "Capability",  nvl(foundCapability, ""),          null));
        sA.getSections().add(schSection("S3", "LAB", "Description", nvl(found.getDescription(), ""),   null));
        // The FUN and GraphQL rows are added only when they have content, which leaves the ids S4
        // and S5 unused when they are absent.
        if (found.getFun() != null && !found.getFun().isEmpty()) {
            sA.getSections().add(schSection("S4", "LAB", "FUN", found.getFun(), null));
        }
        if (!graphql.isEmpty()) {
            sA.getSections().add(schSection("S5", "JSO", "GraphQL", formatGraphql(graphql), null));
        }
        // The input schema is always shown, defaulting to an empty JSON object.
        sA.getSections().add(schSection("S6", "JSO", "Input Schema", nvl(found.getSchema(), "{}"),    null));
        // Ids from S7 on go in sequence to whichever optional rows are present. For example, a
        // tool with only an error message and tree config gets S7 and S8, and Tool Execution then
        // takes S9.
        int n = 7;
        if (found.getResponseFormat() != null && !found.getResponseFormat().isBlank())
            sA.getSections().add(schSection("S" + n++, "JSO", "Output Schema", found.getResponseFormat(), null));
        if (found.getErrorResponseFormat() != null && !found.getErrorResponseFormat().isBlank())
            sA.getSections().add(schSection("S" + n++, "JSO", "Error Schema", found.getErrorResponseFormat(), null));
        if (found.getSuccessMessage() != null && !found.getSuccessMessage().isBlank())
            sA.getSections().add(schSection("S" + n++, "LAB", "Success Message", found.getSuccessMessage(), null));
        if (found.getErrorMessage() != null && !found.getErrorMessage().isBlank())
            sA.getSections().add(schSection("S" + n++, "LAB", "Error Message", found.getErrorMessage(), null));
        if (found.isTreeEnabled())
            sA.getSections().add(schSection("S" + n++, "JSO", "Tree Config", buildTreeConfig(found), null));
        // The execution row has an empty value and carries the generated FUN in the component's
        // fun slot instead.
        sA.getSections().add(schSection("S" + n, "JSO", "Tool Execution", "", buildFunToolExecution(found.getKey(), found.getSchema())));

        TelbetixSch sch = new TelbetixSch();
        sch.getSections().add(sA);
        writeSch(sch);
    }

    @DocsServiceMethod(
        component = "TRE",
        function  = "EXE.TOO",
        p = @DocsServiceParam(param = "id(tool_id)"),
        description  = "executes a single MCP tool by id; INPUT key(value) pairs are passed directly as tool call arguments"
    )
    @ServiceMethod("EXE.TOO")
    public void executeTool(Fun fun, ExecutionContext context) throws Exception {
        // As in getToolById, the missing-id error has already been written.
        String id = extractId(fun);
        if (id == null) return;

        Optional<FoundTool> result = findToolById(id);
        if (result.isEmpty()) { writeError("Tool not found: " + id); return; }

        McpTool found = result.get().tool();
        String foundCapability = result.get().capability();

        // INPUT key(value) pairs become the tool call arguments; copying them into a HashMap gives
        // the request a Map of String to Object.
        Map<String, Object> arguments = new HashMap<>(
            RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT() != null ? fun.getINPUT() : ""));

        // The tool spec is rebuilt on each call with a data provider bound to this request's
        // execution context, so the tool runs against the caller's context.
        IDataProvider ctxProvider = new ContextualDataProvider(context);
        ToolSpecificationFactory factory = new ToolSpecificationFactory();
        McpServerFeatures.SyncToolSpecification spec = factory.createTool(foundCapability, found.getKey(), ctxProvider);
        // A null spec means the factory could not build this capability and key pair, which is
        // reported instead of being called.
        if (spec == null) { writeError("Tool " + id + " could not be instantiated (check configuration)"); return; }

        // The handler is invoked directly with a null exchange, outside any MCP session. The
        // request name is the tool key, not the id passed in, which may be a tool name.
        McpSchema.CallToolResult callResult = spec.callHandler().apply(null, new McpSchema.CallToolRequest(found.getKey(), arguments));

        // Only text content items are kept, joined with newlines; other content types in the
        // result are dropped.
        String combined = callResult.content().stream()
            .filter(c -> c instanceof McpSchema.TextContent)
            .map(c -> ((McpSchema.TextContent) c).text())
            .collect(Collectors.joining("\n"));

        // The joined text is returned as the value of a single data node.
        TelbetixDataNode node = new TelbetixDataNode();
        node.setValue(combined);
        writeDataNode(node, false);
    }

    @DocsServiceMethod(
        component = "FBK",
        function  = "RLD.TOO",
        description  = "reloads all tool configurations from classpath and filesystem."
    )
    @ServiceMethod("RLD.TOO")
    public void reloadTools(Fun fun, ExecutionContext context) throws Exception {
        // The tool configuration is reloaded before the capabilities manager. If the first reload
        // throws, the second is skipped and the exception text is reported as an ERROR message.
        ToolsConfigLoader loader = ToolsConfigLoader.getInstance();
        TelbetixMessage msg = new TelbetixMessage();
        try {
            loader.reload();
            UnifiedCapabilitiesManager.getInstance().reload();
            msg.setMessage("Tools reloaded successfully from: " + loader.getLoadedFrom());
            msg.setGravity(TelbetixMessage.TelbetixMessageGravity.INFO);
        } catch (Exception e) {
            msg.setMessage("Failed to reload tools: " + e.getMessage());
            msg.setGravity(TelbetixMessage.TelbetixMessageGravity.ERROR);
        }
        writeMessage(msg);
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private String extractId(Fun fun) throws Exception {
        // A missing P parameter is searched as an empty string.
        String pParam = fun.getP() != null ? fun.getP() : "";
        String id = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(pParam, "id");
        // Blank ids are rejected like missing ones; the error is written here, and null tells the
        // caller to stop.
        if (id == null || id.isBlank()) { writeError("Tool id is required"); return null; }
        return id;
    }

    /**
     * Linear scan across all capabilities. A tool matches when its key or its name equals the id,
     * so duplicate names resolve to the first tool in loader order.
     */
    private Optional<FoundTool> findToolById(String id) {
        ToolsConfigLoader loader = ToolsConfigLoader.getInstance();
        for (String capability : loader.getCapabilities()) {
            for (String toolKey : loader.getToolKeys(capability)) {
                McpTool tool = loader.getTool(capability, toolKey);
                if (tool != null && (toolKey.equals(id) || id.equals(tool.getName())))
                    return Optional.of(new FoundTool(tool, capability));
            }
        }
        return Optional.empty();
    }

    private void writeError(String message) throws Exception {
        TelbetixMessage err = new TelbetixMessage();
        err.setMessage(message);
        err.setGravity(TelbetixMessage.TelbetixMessageGravity.ERROR);
        writeMessage(err);
    }

    /**
     * Builds one child section wrapping a single component whose data is a one-node tree holding
     * value; fun is set only when non-null, so display-only rows pass null.
     */
    private SchSection schSection(String id, String type, String title, String value, String fun) {
        TelbetixDataTree tree = new TelbetixDataTree();
        TelbetixDataNode node = new TelbetixDataNode();
        node.setValue(value);
        tree.getChildren().add(node);
        SectionComponent component = new SectionComponent();
        component.setType(type);
        component.setTitle(title);
        component.setData(tree);
        if (fun != null) component.setFun(fun);
        SchSection section = new SchSection();
        section.setId(id);
        section.setLayout("column");
        section.getComponents().add(component);
        return section;
    }

    /** Naive GraphQL formatter, no external libs. */
    private static String formatGraphql(String query) {
        // Null or blank queries are returned unchanged.
        if (query == null || query.isBlank()) return query;
        StringBuilder sb = new StringBuilder();
        int indent = 0;
        // Text between double quotes is copied verbatim, so braces and spaces inside strings do
        // not affect the layout.
        boolean inString = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '"') { inString = !inString; sb.append(c); continue; }
            if (inString) { sb.append(c); continue; }
            switch (c) {
                // Trailing spaces and newlines are trimmed first so the brace lands as " {" on the
                // same line, followed by a newline at the next indent level.
                case '{' -> {
                    while (!sb.isEmpty() && (sb.charAt(sb.length() - 1) == ' ' || sb.charAt(sb.length() - 1) == '\n'))
                        sb.deleteCharAt(sb.length() - 1);
                    sb.append(" {\n");
                    indent++;
                    sb.append("  ".repeat(indent));
                }
                // A closing brace also trims trailing whitespace, then drops one level and goes on
                // its own line at that level.
                case '}' -> {
                    while (!sb.isEmpty() && (sb.charAt(sb.length() - 1) == ' ' || sb.charAt(sb.length() - 1) == '\n'))
                        sb.deleteCharAt(sb.length() - 1);
                    indent--;
                    sb.append('\n');
                    sb.append("  ".repeat(indent));
                    sb.append('}');
                }
                // Incoming line breaks are dropped; the layout comes only from braces and spaces.
                case '\n', '\r' -> { }
                // A space at the start or after whitespace is dropped. Otherwise, inside braces,
                // it starts a new indented line unless the next non-space character is "{", where
                // a single space is kept; at top level it stays a space. For example, "query { a b
                // }" becomes the four lines "query {", "  a", "  b", "}".
                case ' ' -> {
                    char last = sb.isEmpty() ? '\n' : sb.charAt(sb.length() - 1);
                    if (last != '\n' && last != ' ') {
                        int j = i + 1;
                        while (j < query.length() && query.charAt(j) == ' ') j++;
                        boolean nextIsBrace = j < query.length() && query.charAt(j) == '{';
                        if (indent > 0 && !nextIsBrace) {
                            sb.append('\n');
                            sb.append("  ".repeat(indent));
                        } else {
                            sb.append(' ');
                        }
                    }
                }
                default -> sb.append(c);
            }
        }
        // Trailing whitespace left after the last token is stripped.
        return sb.toString().stripTrailing();
    }

    /**
     * Serialises the tree settings as pretty-printed JSON, keeping key order through a
     * LinkedHashMap. mimeType and childrenField are always present even when null, levelMappings
     * appears only when set and not JSON null, and any serialisation failure yields "{}".
     */
    private static String buildTreeConfig(McpTool tool) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("mimeType", tool.getTreeMimeType());
        map.put("childrenField", tool.getTreeChildrenField());
        JsonNode levelMappings = tool.getTreeLevelMappings();
        if (levelMappings != null && !levelMappings.isNull()) map.put("levelMappings", levelMappings);
        try {
            return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(map);
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Lists each top-level key under the schema's properties as a name(#) placeholder. For
     * example, properties city and days with tool id weather give F(TRE;KS_197_04A;EXE.TOO)
     * P(id(weather)) INPUT(city(#) days(#)). A blank or unparsable schema, or one without
     * properties, leaves out the INPUT part.
     */
    private static String buildFunToolExecution(String toolId, String schema) {
        List<String> params = new ArrayList<>();
        if (schema != null && !schema.isBlank()) {
            try {
                JsonNode properties =
                    new ObjectMapper().readTree(schema).path("properties");
                properties.fieldNames().forEachRemaining(name -> params.add(name + "(#)"));
            } catch (Exception ignored) { }
        }
        String inputStr = String.join(" ", params);
        return "F(TRE;KS_197_04A;EXE.TOO) P(id(" + toolId + "))" + (inputStr.isEmpty() ? "" : " INPUT(" + inputStr + ")");
    }

    /**
     * Only null is replaced; an empty string is kept as it is.
     */
    private static String nvl(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
