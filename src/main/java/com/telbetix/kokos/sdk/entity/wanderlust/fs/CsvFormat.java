/*
 * Converts between CSV files and Jackson array nodes of flat objects. read turns each data row
 * into an object of text values keyed by the header's column names. write builds a header from
 * every field name in the array, then writes each object as one row. Failures in either direction
 * are wrapped in RepositoryException naming the file.
 */
package com.telbetix.kokos.sdk.entity.wanderlust.fs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.telbetix.kokos.sdk.entity.exception.RepositoryException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * CSV files of the file repository: the first line names the columns, each other line is one
 * object whose values are the texts of its cells.
 */
public final class CsvFormat {

    private static final CsvMapper MAPPER = new CsvMapper();

    private CsvFormat() {
    }

    public static ArrayNode read(Path filePath) throws RepositoryException {
        ArrayNode array = JsonNodeFactory.instance.arrayNode();
        // The empty schema with header takes the column names from the file's first line, and
        // reading into maps of String keeps every cell as text, so numbers and booleans come back
        // as strings.
        try (MappingIterator<Map<String, String>> rows = MAPPER.readerForMapOf(String.class)
                .with(CsvSchema.emptySchema().withHeader()).readValues(filePath.toFile())) {
            while (rows.hasNext()) {
                ObjectNode node = array.addObject();
                rows.next().forEach(node::put);
            }
            return array;
        } catch (Exception e) {
            throw new RepositoryException("Unable to read file " + filePath, e);
        }
    }

    public static void write(Path filePath, ArrayNode array) throws RepositoryException {
        Set<String> columns = new LinkedHashSet<>();
        // Columns are the union of all objects' field names in first-seen order, e.g.
        // [{"a":1},{"b":true}] gives the header a,b.
        array.forEach(node -> node.fieldNames().forEachRemaining(columns::add));
        CsvSchema.Builder schema = CsvSchema.builder().setUseHeader(true);
        columns.forEach(schema::addColumn);
        try {
            ArrayNode rows = JsonNodeFactory.instance.arrayNode();
            for (JsonNode node : array) {
                ObjectNode row = rows.addObject();
                for (Iterator<String> it = columns.iterator(); it.hasNext(); ) {
                    String column = it.next();
                    JsonNode value = node.get(column);
                    // A missing or null field is written as an empty cell, so the example's rows
                    // become "1," and ",true"; reading them back gives "" rather than null.
                    row.put(column, value == null || value.isNull() ? "" : value.asText());
                }
            }
            Files.writeString(filePath, MAPPER.writer(schema.build()).writeValueAsString(rows));
        } catch (Exception e) {
            throw new RepositoryException("Unable to write file " + filePath, e);
        }
    }
}
