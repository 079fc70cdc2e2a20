package com.telbetix.kokos.service.j7.rules;

import com.telbetix.kokos.service.j7.J7FileType;
import com.telbetix.kokos.service.j7.utils.xml.TelbetixTableXmlUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Telbetix table XML to CSV: a header line with the column codes, then one line per Riga.
 */
public class PRQ017 extends AbstractJ7Transformation {

    public PRQ017() {
        // A null code makes the rule's code the class name, PRQ017.
        super(null, "Telbetix table XML to CSV", J7FileType.XML, J7FileType.CSV);
    }

    @Override
    public boolean isApplicable(byte[] content) {
        try {
            return !TelbetixTableXmlUtils.telbetixTableToRows(content).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public byte[] apply(byte[] content, Map<String, String> params) throws Exception {
        List<String[]> rows = TelbetixTableXmlUtils.telbetixTableToRows(content);
        StringBuilder csv = new StringBuilder();
        for (String[] row : rows) {
            csv.append(Stream.of(row).map(PRQ017::csvField).collect(Collectors.joining(","))).append("\r\n");
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A field holding a comma, a quote or a line break is quoted, its quotes doubled.
     */
    private static String csvField(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
