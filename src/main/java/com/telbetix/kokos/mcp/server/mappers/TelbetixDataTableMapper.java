/*
 * Turns a JSON table response into MCP text contents, one per row, followed by the table's
 * messages. Column names and titles are indexed both ways once per table. Each row is then
 * rendered through the tool's response-format template, with a computed location field available,
 * or as a JSON object keyed by column title. Empty results and failures become a single
 * explanatory text item rather than an empty list.
 */
package com.telbetix.kokos.mcp.server.mappers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.config.TelbetixConstants;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.sdk.model.McpTool;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelbetixDataTableMapper implements TelbetixResponseMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixDataTableMapper.class);
    /**
     * Shared across calls; used both to read the response and to write rows in the default format.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @Override
    public List<McpSchema.Content> map(String jsonResponse, McpTool tool, IDataProvider connector) {
        List<McpSchema.Content> contents = new ArrayList<>();
        try {
            TelbetixDataTable table = OBJECT_MAPPER.readValue(jsonResponse, TelbetixDataTable.class);

            List<TelbetixDataColumn> columns = table.getColumns() != null ? table.getColumns() : List.of();
            List<TelbetixDataRow> rows = table.getRows();

            // Maps column name to display title, falling back to the name when no title is set.
            // Duplicate names keep the first column, and insertion order follows the column list.
            Map<String, String> columnTitles = columns.stream()
                    .filter(c -> c.getName() != null)
                    .collect(Collectors.toMap(
                            TelbetixDataColumn::getName,
                            c -> c.getTitle() != null ? c.getTitle() : c.getName(),
                            (a, b) -> a,
                            LinkedHashMap::new));

            // Reverse index used by templates, which refer to columns by title. Only columns with
            // both a name and a title are included, and a repeated title keeps the first column.
            Map<String, String> titleToName = columns.stream()
                    .filter(c -> c.getName() != null && c.getTitle() != null)
                    .collect(Collectors.toMap(
                            TelbetixDataColumn::getTitle,
                            TelbetixDataColumn::getName,
                            (a, b) -> a));

            String responseFormat = tool.getResponseFormat();
            // Object codes of the cells are shown by their descriptions, read once for the whole table.
            Map<String, String> decodeMap = FunDecodeService.buildDecodeMapFromRows(rows, connector);

            if (rows != null) {
                for (TelbetixDataRow row : rows) {
                    Map<String, TelbetixDataCell> cells = row.getCells();
                    Map<String, String> computedFields = computeKnownFieldDecodes(cells, titleToName);
                    // A tool with a response format renders each row through it; without one, the
                    // row becomes a JSON object.
                    String formatted = responseFormat != null
                            ? formatWithTemplate(responseFormat, cells, titleToName, computedFields, decodeMap)
                            : formatDefault(cells, columnTitles, decodeMap);
                    contents.add(new McpSchema.TextContent(formatted));
                }
            }

            // Contents is empty here only when there are no rows. With columns but no rows, the
            // tool's success message or "No results found" is used; with neither columns nor rows,
            // the generic completion text is used.
            if (contents.isEmpty()) {
                boolean hasColumns = !columns.isEmpty();
                boolean hasRows = rows != null && !rows.isEmpty();

                if (hasColumns && !hasRows) {
                    String successMessage = tool.getSuccessMessage();
                    contents.add(new McpSchema.TextContent(
                            successMessage != null ? successMessage : "No results found"));
                } else {
                    contents.add(new McpSchema.TextContent("Operation completed successfully"));
                }
            }

            // Messages are added after the row contents, including on the empty-result path.
            contents.addAll(TelbetixDataTreeMapper.mapMessages(table.getMessages()));

        } catch (Exception e) {
            LOGGER.error("Error processing EXB response", e);
            contents.add(new McpSchema.TextContent(
                    "Error processing table response: " + e.getMessage()));
        }
        return contents;
    }

    /**
     * Computes known decoded fields for a row.
     */
    private Map<String, String> computeKnownFieldDecodes(Map<String, TelbetixDataCell> cells,
                                                         Map<String, String> titleToName) {
        // Column titled "Viaggi\nSede", decoded into the "location" field
        String colName = titleToName.getOrDefault("Viaggi\nSede", "Viaggi\nSede");
        // Without that column the map is empty, so a ${location} placeholder falls through to a
        // column lookup by that name.
        TelbetixDataCell cell = cells.get(colName);
        if (cell == null) {
            return Collections.emptyMap();
        }
        String raw = cell.getValue() != null ? cell.getValue() : "";
        // A null cell value is looked up as the empty string; any value not in VIAGGI_SEDE_DECODE
        // becomes "fuori sede".
        return Collections.singletonMap("location",
                TelbetixConstants.VIAGGI_SEDE_DECODE.getOrDefault(raw, "fuori sede"));
    }

    private String formatWithTemplate(String template,
                                      Map<String, TelbetixDataCell> cells,
                                      Map<String, String> titleToName,
                                      Map<String, String> computedFields,
                                      Map<String, String> decodeMap) {
        return PlaceholderUtils.substitute(template, placeholder -> {
            // Computed fields are checked before columns, so a column titled location cannot
            // shadow the computed value.
            if (computedFields.containsKey(placeholder)) {
                return computedFields.get(placeholder);
            }
            // Normalise literal "\n" escape sequences in the placeholder name to
            // an actual newline character before looking up the column title.
            // This allows templates to reference multi-line headers as ${Viaggi\nSede}.
            String normalised = placeholder.replace("\\n", "\n");
            // When no title matches, the raw placeholder, not the normalised one, is tried as a
            // column name. A missing cell yields null and so empty text.
            String colName = titleToName.getOrDefault(normalised, placeholder);
            TelbetixDataCell cell = cells.get(colName);
            if (cell == null) {
                return null;
            }
            return FunDecodeService.resolveDisplayValue(decodeMap, cell);
        });
    }

    private String formatDefault(Map<String, TelbetixDataCell> cells,
                                 Map<String, String> columnTitles,
                                 Map<String, String> decodeMap) {
        Map<String, String> jsonMap = new LinkedHashMap<>();
        cells.forEach((colName, cell) -> {
            // Newlines in titles become spaces, so "Viaggi\nSede" is keyed "Viaggi Sede". Two
            // columns with the same title collapse into one key, with one cell's value overwriting
            // the other.
            String title = columnTitles.getOrDefault(colName, colName).replace("\n", " ");
            String display = FunDecodeService.resolveDisplayValue(decodeMap, cell);
            jsonMap.put(title, display);
        });
        try {
            return OBJECT_MAPPER.writeValueAsString(jsonMap);
        } catch (Exception e) {
            LOGGER.warn("Failed to serialise row as JSON, falling back to key:value", e);
            StringBuilder sb = new StringBuilder();
            jsonMap.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\n"));
            // The trailing newline, and any whitespace or control characters at the end, are
            // trimmed from the fallback text.
            int len = sb.length();
            while (len > 0 && sb.charAt(len - 1) <= ' ') len--;
            sb.setLength(len);
            return sb.toString();
        }
    }

}
