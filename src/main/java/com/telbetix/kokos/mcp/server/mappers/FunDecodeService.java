package com.telbetix.kokos.mcp.server.mappers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.mcp.server.connectors.IDataProvider;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves object codes (COD) to human-readable descriptions (DEC) by
 * calling the DEC.MUL function.
 *
 * <p>Objects are de-duplicated before the call.
 * Objects of type OG, V2 and NR are excluded.
 */
public final class FunDecodeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FunDecodeService.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private FunDecodeService() {}

    /**
     * Call DEC.MUL on all decodable cells and return a map keyed by TPK string.
     * Returns an empty map if there are no decodable cells or if DEC.MUL fails.
     */
    public static Map<String, String> buildDecodeMap(Collection<TelbetixDataCell> cells, IDataProvider connector) {
        // LinkedHashSet drops repeated T/P/K objects so each is sent once, and keeps first-seen
        // order in the OBJECTS list.
        Set<String> uniqueObjects = new LinkedHashSet<>();

        for (TelbetixDataCell cell : cells) {
            if (shouldDecode(cell)) {
                uniqueObjects.add(formatTPK(cell.getObj()));
            }
        }

        return executeDecodeCall(uniqueObjects, connector);
    }

    /**
     * Call DEC.MUL for all cells across all rows and return a map keyed by TPK string.
     * Use this variant when cell values are spread across multiple rows.
     */
    public static Map<String, String> buildDecodeMapFromRows(List<TelbetixDataRow> rows, IDataProvider connector) {
        // A null or empty row list returns an empty map without calling the connector.
        if (rows == null || rows.isEmpty()) return Collections.emptyMap();

        Set<String> uniqueObjects = new LinkedHashSet<>();

        for (TelbetixDataRow row : rows) {
            // Rows with no cell map are skipped rather than failing the whole decode.
            if (row.getCells() == null) continue;
            for (TelbetixDataCell cell : row.getCells().values()) {
                if (shouldDecode(cell)) {
                    uniqueObjects.add(formatTPK(cell.getObj()));
                }
            }
        }

        return executeDecodeCall(uniqueObjects, connector);
    }

    private static Map<String, String> executeDecodeCall(Set<String> uniqueObjects, IDataProvider connector) {
        // No decodable objects means no DEC.MUL call at all.
        if (uniqueObjects.isEmpty()) return Collections.emptyMap();

        try {
            // Objects are joined with ';', e.g. "OBJECTS(T(CN) P() K(A);T(AR) P() K(B))".
            String objectsParam = "OBJECTS(" + String.join(";", uniqueObjects) + ")";
            String decFun = "F(EXB;KS_202_02A;DEC.MUL) INPUT([" + objectsParam + "])";
            LOGGER.debug("Calling DEC.MUL: {} unique objects", uniqueObjects.size());
            String decResponseJson = connector.executeFun(decFun);
            return parseDecodeResult(decResponseJson);

        } catch (Exception e) {
            LOGGER.warn("DEC.MUL decode step failed, falling back to raw values: {}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Return the decoded description for a cell, or {@code null} if not available.
     */
    public static String getDecoded(Map<String, String> decodeMap, TelbetixDataCell cell) {
        if (decodeMap == null || decodeMap.isEmpty()) return null;
        if (cell == null || cell.getObj() == null) return null;
        // Lookup uses the same T|P|K key that parseDecodeResult builds from the COD cell, so both
        // must stay in sync.
        return decodeMap.get(tpkKey(cell.getObj()));
    }

    /**
     * Return the decoded description for a cell, or the raw value if decoding is unavailable.
     */
    public static String resolveDisplayValue(Map<String, String> decodeMap, TelbetixDataCell cell) {
        String decoded = getDecoded(decodeMap, cell);
        if (decoded != null) return decoded;
        // Never returns null: a missing value becomes the empty string.
        return cell.getValue() != null ? cell.getValue() : "";
    }

    static boolean shouldDecode(TelbetixDataCell cell) {
        if (cell == null || cell.getObj() == null) return false;
        String t = cell.getObj().getT();
        String k = cell.getObj().getK();
        // Both T and K must be non-blank; types OG, V2 and NR are never sent for decoding.
        return t != null && !t.isBlank()
                && k != null && !k.isBlank()
                && !t.equals("OG")
                && !t.equals("V2")
                && !t.equals("NR");
    }

    /**
     * A null P becomes empty, giving e.g. "T(CN) P() K(001)".
     */
    private static String formatTPK(TelbetixDataObj obj) {
        return String.format("T(%s) P(%s) K(%s)",
                obj.getT(),
                obj.getP() != null ? obj.getP() : "",
                obj.getK());
    }

    /**
     * A null P becomes empty, so P null and P "" map to the same key, e.g. "CN||001".
     */
    static String tpkKey(TelbetixDataObj obj) {
        return obj.getT() + "|" + (obj.getP() != null ? obj.getP() : "") + "|" + obj.getK();
    }

    private static Map<String, String> parseDecodeResult(String json) throws Exception {
        Map<String, String> result = new HashMap<>();
        TelbetixDataTable decTable = OBJECT_MAPPER.readValue(json, TelbetixDataTable.class);
        if (decTable.getRows() == null) return result;

        for (TelbetixDataRow row : decTable.getRows()) {
            Map<String, TelbetixDataCell> cells = row.getCells();
            TelbetixDataCell esiCell = cells.get("ESI");
            TelbetixDataCell codCell = cells.get("COD");
            TelbetixDataCell decCell = cells.get("DEC");

            // Only rows whose ESI cell has K equal to "1" are kept; all others are ignored.
            if (esiCell == null || esiCell.getObj() == null) continue;
            if (!"1".equals(esiCell.getObj().getK())) continue;
            if (codCell == null || codCell.getObj() == null) continue;
            // Rows without a DEC K are skipped, so getDecoded returns null for them and the raw
            // value is shown.
            if (decCell == null || decCell.getObj() == null || decCell.getObj().getK() == null) continue;

            // A repeated COD key keeps the last row's description.
            result.put(tpkKey(codCell.getObj()), decCell.getObj().getK());
        }

        return result;
    }
}
