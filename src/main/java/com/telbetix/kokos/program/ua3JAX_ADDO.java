/*
 * Converts one set of trimmed parameters into a tree node and prints it. Node-level values go into
 * the node arguments, and the object key and style go into the cell arguments. Both are passed to
 * the legacy tree-node converter, together with the JAX context's cell-argument map (which
 * ua3JAX_AGRI also writes into) and the context language. Popup mode is switched on by
 * ua3JAX_APOP_I and off by ua3JAX_APOP_F, so those calls decide whether the node comes out as a
 * button or as a data node.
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

    /**
     * Keys looked up in the incoming parameter map. TYPE, PARAMETER, CODE, DESCRIPTION and EN
     * default to an empty string when absent, and the rest default to null.
     */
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

    /**
     * An EN value equal to this string is treated like a blank one, so printTelbetixDataNode gets
     * false.
     */
    private static final String jaxEnVal = "/>";

    private static final String BUTTON_SETUP = "£JAXSB";
    private static final String STATE = "£JAXEC";
    private static final String MODE = "£JAXMD";
    private static final String GROUP = "£JAXGP";
    private static final String SHOW_TEXT = "£JAXST";
    private static final String SHOW_ICON = "£JAXSI";

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        // The empty-string default keeps the concatenations and isBlank checks below from ever
        // seeing null.
        String type = getSafeParam(params, TYPE, "");
        String parameter = getSafeParam(params, PARAMETER, "");
        String code = getSafeParam(params, CODE, "");
        String description = getSafeParam(params, DESCRIPTION, "");
        String en = getSafeParam(params, EN, "");

        LegacyTelbetixTreeNodeConverterArgs nodeArgs = new LegacyTelbetixTreeNodeConverterArgs();
        nodeArgs.setTipo(type);
        nodeArgs.setParametro(parameter);
        // These use the one-argument overload, so a missing key hands null to the setter.
        nodeArgs.setNome(getSafeParam(params, NAME));
        nodeArgs.setBtnSet(getSafeParam(params, BUTTON_SETUP));
        nodeArgs.setStato(getSafeParam(params, STATE));
        nodeArgs.setShowText(getSafeParam(params, SHOW_TEXT));
        nodeArgs.setMode(getSafeParam(params, MODE));
        nodeArgs.setGrp(getSafeParam(params, GROUP));
        nodeArgs.setShowIcon(getSafeParam(params, SHOW_ICON));
        nodeArgs.setFld(getSafeParam(params, FIELD));
        nodeArgs.setExec(getSafeParam(params, FUN));
        nodeArgs.setLeaf(getSafeParam(params, LEAF));

        LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
        // The object key is type and parameter joined with no separator; for example, type "CN"
        // and parameter "COL" give "CNCOL".
        cellArgs.setOgg(type+parameter);
        cellArgs.setReferenceStyleName(getSafeParam(params, STYLE_NAME));

        // A blank description falls back to the code; for example, description "" and code "A01"
        // give "A01" as the node text.
        String descOrCode = (description != null && !description.isBlank()) ? description : code;
        TelbetixDataNode node = LegacyTelbetixTreeNodeConverter.convert(code, descOrCode, nodeArgs, cellArgs, getJaxContext().getCellArgsMap(), context.getLanguage());
        String ogg = type+parameter;
        if ( ogg.contains("[") && ogg.contains("]")) {
            nodeArgs.setTipo(type);
            nodeArgs.setParametro(parameter);
        }

        // inside a popup the node is printed as a button
        if (getJaxContext().getLastJaxContextElement().equals(JaxContext.JAX_CONTEXT_ELEMENTS.POPUP)) {
            // In popup mode the node is wrapped in a one-element list, and printButtons is called
            // without getOut().
            getTelbetixDataStructurePrinter().printButtons(List.of(node));
        } else {
            // The flag is true only for a non-blank EN that differs from "/>". For example, ""
            // gives false, "/>" gives false and "X" gives true.
            getTelbetixDataStructurePrinter().printTelbetixDataNode(getOut(), node, !en.isBlank() && !en.equals(jaxEnVal));
        }

        // The same map is returned unchanged, so the caller gets its input parameters back as
        // output.
        return params;
    }

    /**
     * Returns null for a missing key, unlike the three-argument form used with an explicit
     * default.
     */
    private String getSafeParam(LinkedHashMap<String, Value> params, String key) {
        return getSafeParam(params, key, null);
    }

    /**
     * A present value is trimmed, which drops the padding of fixed-length fields. The default is
     * returned as given.
     */
    private String getSafeParam(LinkedHashMap<String, Value> params, String key, String defaultValue) {
        Value value = params.get(key);
        return value != null ? value.asString().getValue().trim() : defaultValue;
    }
}
