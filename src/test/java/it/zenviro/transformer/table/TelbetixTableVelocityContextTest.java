/*
 * Builds a one-column, two-row table, wraps it in TelbetixTableVelocityContext and renders it
 * through an inline Velocity template. The context exposes the table as $table and a $rowHelper
 * for cell lookup, and it accepts extra keys like any Velocity context.
 */
package it.zenviro.transformer.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;
import org.junit.jupiter.api.Test;

class TelbetixTableVelocityContextTest {

    @Test
    void rendersATableThroughATemplate() throws Exception {
        TelbetixTableImpl table = new TelbetixTableImpl();
        Column name = new Column();
        name.setCode("NAM");
        name.setText("Name");
        table.getColumnsMap().put("NAM", name);
        table.addRow(new Row(Map.of("NAM", "Acme"), true));
        // The second row has no value for NAM, so its cell must render as empty instead of
        // failing.
        table.addRow(new Row(Map.of(), true));

        TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
        context.put("title", "Clients");
        StringWriter out = new StringWriter();
        VelocityEngine engine = new VelocityEngine();
        // NullLogChute turns Velocity 1.x logging off, so no log file is written during the test.
        engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        engine.init();
        engine.evaluate(context, out, "table",
                "$title:#foreach($c in $table.columns) $c.text#end|#foreach($r in $table.rows)#foreach($c in $table.columns)[$rowHelper.value($r, $c)]#end#end");

        // The output traces as "Clients:", then " Name" from the column loop, then "|", then
        // "[Acme]" for row 1 and "[]" for the empty row 2.
        assertEquals("Clients: Name|[Acme][]", out.toString());
        // Keys added by the caller can be removed again, leaving only what the factory put in.
        context.remove("title");
        assertFalse(context.containsKey("title"));
    }
}
