package com.telbetix.kokos.service.j7.utils.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Telbetix table in its JSON form:
 * {@code {"columns":[{"name":"A"},...], "rows":[{"cells":{"A":{"value":"..."},...}},...]}}.
 */
public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Returns the column names as the first row, then one row per table row with the cell values in
     * column order (a missing cell gives an empty string). A JSON with no columns gives an empty list.
     */
    public static List<String[]> telbetixTableToRows(byte[] content) throws IOException {
        JsonNode table = MAPPER.readTree(content);
        List<String[]> rows = new ArrayList<>();
        List<String> names = new ArrayList<>();
        table.path("columns").forEach(c -> names.add(c.path("name").asText()));
        if (names.isEmpty()) {
            return rows;
        }
        rows.add(names.toArray(new String[0]));
        for (JsonNode row : table.path("rows")) {
            JsonNode cells = row.path("cells");
            rows.add(names.stream().map(n -> cells.path(n).path("value").asText("")).toArray(String[]::new));
        }
        return rows;
    }
}
