/*
 * Builds a table or tree data structure from one named section of a .set script in the SCP_SET
 * folder of the app's libraries. Both public methods take the script name from the Fun's first
 * object and the section name from its second. Each line is trimmed and its variables are resolved
 * before any matching. Lines inside the section go to a converter chosen by the component code,
 * EXB for a table and TRE for a tree. The cellArgs map carries state across the lines of one table
 * conversion.
 */
package com.telbetix.kokos.dsl.scpset;

import com.telbetix.kokos.dsl.scpset.converter.ScpSetTelbetixTableConverter;
import com.telbetix.kokos.dsl.scpset.converter.ScpSetTelbetixTableXmlConverter;
import com.telbetix.kokos.dsl.scpset.converter.ScpSetTelbetixTreeConverter;
import com.telbetix.kokos.dsl.scpset.converter.ScpSetTelbetixTreeXmlConverter;
import com.telbetix.kokos.dsl.variable.TelbetixVariableManager;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ScpSetInterpreter {

    public ScpSetInterpreter() {
    }

    /**
     * Any type other than EXB or TRE fails here, before the file is read.
     */
    private static TelbetixDataStructure resolveDataStructure(TelbetixDataStructureType type) throws Exception {
        TelbetixDataStructure structure;
        switch (type) {
            case EXB:
                structure = new TelbetixDataTable();
                break;
            case TRE:
                structure = new TelbetixDataTree();
                break;
            default:
                throw new Exception("Prototypes supports only TelbetixDataTable (EXB) and TelbetixDataTree (TRE)");

        }
        return structure;
    }

    private static Path resolveSource(Fun fun, ExecutionContext context) throws Exception {
        String scriptName = fun.getObj1().getK();

        Path sourcePath = Paths.get("SCP_SET", scriptName + ".set");
        Path source = SourceManager.findFilePath(context.getApp().getLibraries(), sourcePath);

        if (source == null) {
            // A script missing from every library stops the build with an exception naming it.
            throw new Exception("SCP_SET " + scriptName + " not found");
        }
        return source;
    }

    public static TelbetixDataStructure buildTelbetixDataStructure(Fun fun, ExecutionContext context) throws Exception {
        // functions arguments
        LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgs = new LinkedHashMap<>();
        // Variables are resolved before marker checks, so a section header can itself use
        // variables.
        TelbetixVariableManager variableManager = new TelbetixVariableManager(fun, context);

        // we check the extention of the data structure
        TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
        TelbetixDataStructure dataStructure = resolveDataStructure(type);

        // we get the name of the section/object to interpret
        String structureName = fun.getObj2().getK();
        // read set file
        Iterator<String> lines = Files.readAllLines(resolveSource(fun, context)).iterator();
        boolean startInterpretation = false;

        while (lines.hasNext()) {
            String line = lines.next().trim();
            // resolve variables declared
            line = variableManager.resolve(line);

            // The start flag is set only after this check, so the header line is never passed to a
            // converter.
            if (startInterpretation) {
                // we stop when we find another section
                if (line.contains("Nam=\"")) {
                    break;
                }

                switch (type) {
                    case EXB:
                        ScpSetTelbetixTableConverter.parseLine(line, (TelbetixDataTable) dataStructure, cellArgs);
                        break;
                    case TRE:
                        ScpSetTelbetixTreeConverter.parseLine(line, (TelbetixDataTree) dataStructure, cellArgs);
                        break;
                    default:
                        throw new Exception("Prototypes supports only TelbetixDataTable (EXB) and TelbetixDataTree (TRE)");
                }
            }

            // This is a substring match anywhere on the line. A section named "T1" starts at a
            // line such as X Nam="T1".
            if (line.contains("Nam=\"" + structureName + "\"")) {
                startInterpretation = true;
            }

        }
        // If the name never appears, an empty structure is returned without an error, unlike the
        // XML variant.
        return dataStructure;
    }

    /**
     * Same as buildTelbetixDataStructure, but the section must begin with ::I.XML and ends at the
     * exact line ::I.XML.END.
     */
    public static TelbetixDataStructure buildTelbetixDataStructureFromXml(Fun fun, ExecutionContext context) throws Exception {
        LinkedHashMap<String, LegacyTelbetixCellConverterArgs> cellArgs = new LinkedHashMap<>();
        TelbetixVariableManager variableManager = new TelbetixVariableManager(fun, context);

        TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());
        TelbetixDataStructure dataStructure = resolveDataStructure(type);

        String structureName = fun.getObj2().getK();

        Iterator<String> lines = Files.readAllLines(resolveSource(fun, context)).iterator();
        boolean startInterpretation = false;

        while (lines.hasNext()) {
            String line = lines.next().trim();
            line = variableManager.resolve(line);

            if (startInterpretation) {
                // The comparison is exact after trimming and variable resolution, so trailing text
                // after the end marker does not end the section.
                if (line.equals("::I.XML.END")) {
                    break;
                }

                switch (type) {
                    case EXB:
                        ScpSetTelbetixTableXmlConverter.parseLine(line, (TelbetixDataTable) dataStructure, cellArgs);
                        break;
                    case TRE:
                        // The tree XML converter does not receive cellArgs, so that map is used
                        // only for tables.
                        ScpSetTelbetixTreeXmlConverter.parseLine(line, (TelbetixDataTree) dataStructure);
                        break;
                    default:
                        throw new Exception("Prototypes supports only TelbetixDataTable (EXB) and TelbetixDataTree (TRE) for XML parsing");
                }
            }

            // Both the ::I.XML marker and the quoted name must be on the same line. Nam="T1" on a
            // different line does not start the section.
            if (line.startsWith("::I.XML") && line.contains("Nam=\"" + structureName + "\"")) {
                startInterpretation = true;
            }
        }

        // The flag still being false means the header never matched, so a missing section fails
        // here rather than returning an empty structure.
        if (!startInterpretation) {
            throw new Exception("I.XML section " + structureName + " not found in SCP_SET " + fun.getObj1().getK());
        }

        if (type == TelbetixDataStructureType.TRE) {
            // This cleanup runs only for trees, and only once, after every line of the section has
            // been converted.
            ScpSetTelbetixTreeXmlConverter.cleanupSentinels((TelbetixDataTree) dataStructure);
        }

        return dataStructure;
    }
}
