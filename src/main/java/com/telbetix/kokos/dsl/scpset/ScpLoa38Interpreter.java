/*
 * Reads a named .set file from the SCP_SET folder of the app's libraries into a ScpLoa38. Each
 * trimmed line beginning with ::A38.SUPPRV has its quoted key/value pairs turned into a Gateway,
 * and all other lines are skipped.
 */
package com.telbetix.kokos.dsl.scpset;

import com.telbetix.kokos.dsl.scpset.model.Gateway;
import com.telbetix.kokos.dsl.scpset.model.ScpLoa38;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.SourceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScpLoa38Interpreter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScpLoa38Interpreter.class.getName());

    private static final String SUPPRV = "::A38.SUPPRV";

    public ScpLoa38Interpreter() {
    }

    public ScpLoa38 parse(String a38ConfigName, ExecutionContext context) throws Exception {

        ScpLoa38 loa38 = new ScpLoa38();

        //locate the set file
        Path filePath = SourceManager.findFilePath(
                context.getApp().getLibraries(),
                Paths.get("SCP_SET", a38ConfigName + ".set"));
        // The file lookup returns null when nothing is found, which becomes a KokosException
        // naming the configuration.
        if (filePath != null) {

            // read a38 set file
            Iterator<String> lines = Files.readAllLines(filePath).iterator();

            while (lines.hasNext()) {
                String line = lines.next().trim();
                //supprv
                if (line.startsWith(SUPPRV)) {
                    // Every marker line replaces the gateway set by an earlier one, so only the
                    // last marker line counts.
                    supprv(line, loa38);
                }
            }

            return loa38;
        } else {
            throw new KokosException("SCP_SET A38 " + a38ConfigName + " not found");
        }
    }

    private void supprv(String line, ScpLoa38 scp) {
        // The marker is cut off before parsing, and keys are lower-cased, so their letter case
        // does not matter.
        Map<String, String> args = RegexManager.parseKeyValueBetweenQuotes(line.substring(SUPPRV.length()));
        Gateway gtw = new Gateway();

        args.forEach((key, value) -> {
            switch (key.toLowerCase()) {
                case "urlgtw":
                    gtw.setAdress(value);
                    break;
                case "active":
                    // The gateway becomes active only for the exact value "1"; anything else, such
                    // as "yes", sets it inactive.
                    if (value.equals("1")) {
                        gtw.setActive(true);
                    } else {
                        gtw.setActive(false);
                    }
                    break;
                default:
                    // An unrecognised key produces a warning and is otherwise ignored.
                    LOGGER.warn("Attribute " + key + " in " + SUPPRV + " not handled yet");
            }
        });

        scp.setGateway(gtw);
    }
}
