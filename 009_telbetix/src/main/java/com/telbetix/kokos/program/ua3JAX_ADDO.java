/*
 * Converts one tree node described by flat parameters into a data node and prints it, as a button
 * or as a regular node depending on the current JAX context. execute reads each parameter trimmed
 * through getSafeParam and splits them into tree node arguments and cell arguments. Both go to
 * LegacyTelbetixTreeNodeConverter together with the context's cell argument map, which column
 * programs such as ua3JAX_ACOL and ua3JAX_AGRI fill. The parameter map is returned as received.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.rpgle.caller.JaxContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixTreeNodeConverterArgs;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;
import java.util.List;

public class ua3JAX_ADDO extends KokosProgram {

    private static final String TYPE = "£JAXT1";
    private static final String PARAMETER = "£JAXP1";
    private static final String CODE = "£JAXK1";
    private static final String DESCRIPTION = "£JAXD1";
    private static final String FIELD = "£JAXFL";
    private static final String NAME = "£JAXNM";
    private static final String FUN = "£JAXOP";
    private static final String LEAF = "£JAXLF";
    private static final String STYLE_NAME = "£JAXSY";
    private static final String EN = "£JAXEN";
    private static final String BUTTON_SETUP = "£JAXSB";
    private static final String STATE = "£JAXEC";
    private static final String MODE = "£JAXMD";
    private static final String GROUP = "£JAXGP";
    private static final String SHOW_TEXT = "£JAXST";
    private static final String SHOW_ICON = "£JAXSI";
    /**
     * Value of the EN parameter that, like a blank one, leaves the printer flag false.
     */
    private static final String jaxEnVal = "/>";

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        // These five default to an empty string instead of null, so the concatenations below never
        // produce the text "null" and the blank checks on description and en cannot fail on a
        // missing parameter.
        final String type = getSafeParam(params, TYPE, "");
        final String parameter = getSafeParam(params, PARAMETER, "");
        final String code = getSafeParam(params, CODE, "");
        final String description = getSafeParam(params, DESCRIPTION, "");
        final String en = getSafeParam(params, EN, "");


        var nodeArgs = new LegacyTelbetixTreeNodeConverterArgs();
        nodeArgs.setTipo(type);
        nodeArgs.setParametro(parameter);
        nodeArgs.setNome(getSafeParam(params, NAME));
        nodeArgs.setBtnSet(getSafeParam(params, BUTTON_SETUP));
        nodeArgs.setStato(getSafeParam(params, STATE));
        nodeArgs.setShowText(getSafeParam(params, SHOW_TEXT));
        nodeArgs.setMode(getSafeParam(params, MODE));
        nodeArgs.setGrp(getSafeParam(params, GROUP));
        nodeArgs.setShowIcon(getSafeParam(params, SHOW_ICON));
        nodeArgs.setFld(getSafeParam(params, FIELD));

        var cellArgs = new LegacyTelbetixCellConverterArgs();
        // The object is type and parameter joined with no separator; for example type "AB" and
        // parameter "12" give "AB12".
        cellArgs.setOgg(type + parameter);
        cellArgs.setExec(getSafeParam(params, FUN));
        cellArgs.setLeaf(getSafeParam(params, LEAF));
        cellArgs.setReferenceStyleName(getSafeParam(params, STYLE_NAME));

        // A blank or missing description falls back to the code as the node's label.
        String descOrCode = description == null || description.isBlank() ? code : description;
        TelbetixDataNode node = LegacyTelbetixTreeNodeConverter.convert(code, descOrCode, nodeArgs, cellArgs, getJaxContext().getCellArgsMap());

        String ogg = type + parameter;
        if (ogg.contains("[") && ogg.contains("]")) {
            nodeArgs.setTipo(type);
            nodeArgs.setParametro(parameter);
        }
        // When the innermost open context element is a popup, the node is printed through
        // printButtons instead of to the output stream.
        if (getJaxContext().getLastJaxContextElement().equals(JaxContext.JAX_CONTEXT_ELEMENTS.POPUP)) {
            getTelbetixDataStructurePrinter().printButtons(List.of(node));
        } else {
            // The flag is true only when en has text other than "/>": "" and "/>" give false, "X"
            // gives true.
            getTelbetixDataStructurePrinter().printTelbetixDataNode(getOut(), node, !en.isBlank() && !en.equals(jaxEnVal));
        }
        return params;
    }

    /**
     * Missing parameters come back as null here, unlike the three-argument form, which takes an
     * explicit default.
     */
    private String getSafeParam(LinkedHashMap<String, Value> params, String paramName) {
        return getSafeParam(params, paramName, null);
    }

    private String getSafeParam(LinkedHashMap<String, Value> params, String paramName, String defaultValue) {
        Value fieldValue = params.get(paramName);
        return fieldValue != null ? fieldValue.asString().getValue().trim() : defaultValue;
    }

}
