/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package com.telbetix.kokos.service;

import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's LOA37_SE, which keeps the A37 setup of the event listeners (the listener program
 * reads it when LISTENER_APP is set) and runs their exit. MAT.TAG 1(;;&lt;section&gt;[.&lt;sub&gt;]) P(Tag(&lt;tag&gt;))
 * answers one row per line "&lt;tag&gt; Name="value" ..." of the member SCP_SET/LOA37_&lt;section&gt;.set of the app's
 * libraries (for a sub, the lines in its block, after "::SUB Cod="&lt;sub&gt;""), a column per attribute. EVT.RUN,
 * the exit, logs the event's data that its INPUT holds.
 */
public class LOA37_SE extends KokosService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LOA37_SE.class);

    @ServiceMethod("MAT.TAG")
    public void tag(Fun fun, ExecutionContext context) throws Exception {
        String tag = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(fun.getP(), "Tag") + " ";
        String[] code = fun.getObj1().getK().split("\\.");
        Path member = SourceManager.findFilePath(context.getApp().getLibraries(), Path.of("SCP_SET", "LOA37_" + code[0] + ".set"));
        if (member == null) {
            throw new KokosException("SCP_SET LOA37_" + code[0] + " not found");
        }
        Set<String> names = new LinkedHashSet<>();
        List<TelbetixDataRow> rows = new ArrayList<>();
        String sub = null;
        for (String line : Files.readAllLines(member)) {
            line = line.trim();
            Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(line);
            sub = line.startsWith("::SUB ") ? attributes.get("Cod") : sub;
            if (line.startsWith(tag) && (code.length == 1 || code[1].equals(sub))) {
                TelbetixDataRowBuilder row = TelbetixDataRowBuilder.builder();
                attributes.forEach((name, value) -> row.cell(name, TelbetixDataCellBuilder.builder().value(value).build()));
                names.addAll(attributes.keySet());
                rows.add(row.build());
            }
        }
        writeDataColumns(names.stream().map(name -> TelbetixDataColumnBuilder.builder().name(name).build()).toList());
        for (TelbetixDataRow row : rows) {
            writeDataRow(row);
        }
    }

    @ServiceMethod("EVT.RUN")
    public void run(Fun fun, ExecutionContext context) {
        LOGGER.info("Exit run for the event: {}", fun.getINPUT());
    }
}
