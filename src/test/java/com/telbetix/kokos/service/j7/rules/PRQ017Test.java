/*
 * Checks that PRQ017 turns a table XML, with columns from Griglia and pipe-separated rows from
 * Righe, into CSV, and that it refuses input that is not such a table.
 */
package com.telbetix.kokos.service.j7.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PRQ017Test {

    private final PRQ017 rule = new PRQ017();

    @Test
    void quotesCsvFieldsAndKeepsTheTableFieldsAsTheXmlHoldsThem() throws Exception {
        // The second row uses fld in lower case, and its values still appear in the output;
        // x_$_PIPE_$_y stands for a literal pipe inside a field.
        String xml = """
                <UiSmeup><Griglia><Colonna Cod="A"/><Colonna Cod="B"/><Colonna Cod="C"/></Griglia>
                <Righe><Riga Fld="x_$_PIPE_$_y|a, b|"/><Riga fld="say &quot;hi&quot;||z"/></Righe></UiSmeup>
                """;

        byte[] csv = rule.apply(xml.getBytes(StandardCharsets.UTF_8), Map.of());

        // Worked trace: "x|y", "a, b" quoted for its comma, and an empty field; then say "hi"
        // quoted with its quotes doubled, an empty field, and z; every line ends in CRLF.
        assertEquals("A,B,C\r\nx|y,\"a, b\",\r\n\"say \"\"hi\"\"\",,z\r\n", new String(csv, StandardCharsets.UTF_8));
    }

    @Test
    void isNotApplicableToAnXmlWithoutTableOrToNonXml() {
        // Well-formed XML without a Griglia table.
        assertFalse(rule.isApplicable("<doc><p>text</p></doc>".getBytes(StandardCharsets.UTF_8)));
        assertFalse(rule.isApplicable("a,b\n1,2".getBytes(StandardCharsets.UTF_8)));
    }
}
