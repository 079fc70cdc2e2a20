/*
 * Turns one column definition, passed in three data structures, into a printed data column and
 * keeps its cell arguments for later calls. execute lays the raw parameters out through the
 * "£JAX_ACOL" program helper and reads each field trimmed via getSafeFieldValue. It then picks the
 * column title, fills a LegacyTelbetixCellConverterArgs and hands name, title and arguments to
 * LegacyTelbetixColumnConverter. The column goes to the output stream, and the arguments are
 * stored under the column name in the JAX context's cell argument map, which ua3JAX_ADDO passes to
 * its tree node conversion.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_ACOL extends KokosProgram {

    private static final String DS_COL = "£JAXDSCOL";
    private static final String DS_CO2 = "£JAXDSCO2";
    private static final String DS_CO3 = "£JAXDSCO3";
    private static final String NAME = "£JAXCCD";
    private static final String TITLE = "£JAXCTX";
    private static final String EXTENDED_TITLE = "£JAXCTXE";
    private static final String OBJ = "£JAXCOG";
    private static final String IO = "£JAXCIO";
    private static final String LENGTH = "£JAXCLU";
    private static final String FILL = "£JAXCFI";
    private static final String FORMULA = "£JAXCFO";
    private static final String EXTENDED_TXT = "£JAX2ET";
    private static final String SHAPE = "£JAX3CO";
    private static final String EXT = "£JAX3EC";
    private static final String TFK = "£JAX3TK";
    private static final String PFK = "£JAX3PK";
    private static final String SFK = "£JAX3SK";
    private static final String TOOLTIP = "£JAX3TT";




    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {
        RpgProgramHelper rpgProgramHelper = getRpgProgramHelper("£JAX_ACOL");
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);

        // Data structure fields for this call
        String name = getSafeFieldValue(programEntry, DS_COL, NAME);
        String txt = getSafeFieldValue(programEntry, DS_COL, TITLE);
        String extTxt = getSafeFieldValue(programEntry, DS_COL, EXTENDED_TITLE);

        // The short title wins when it has text, or when there is no extended title to fall back
        // on; otherwise the extended title is used. Example: txt "" with extTxt "Full" gives
        // "Full", while txt "Qty" with extTxt "Full" gives "Qty".
        String title = (txt != null && !txt.isBlank()) || extTxt == null ? txt : extTxt;

        var args = new LegacyTelbetixCellConverterArgs();
        args.setOgg(getSafeFieldValue(programEntry, DS_COL, OBJ));
        args.setIo(getSafeFieldValue(programEntry, DS_COL, IO));
        args.setLun(getSafeFieldValue(programEntry, DS_COL, LENGTH));
        args.setFill(getSafeFieldValue(programEntry, DS_COL, FILL));
        args.setFormula(getSafeFieldValue(programEntry, DS_COL, FORMULA));
        args.setETxt(getSafeFieldValue(programEntry, DS_CO2, EXTENDED_TXT));
        args.setCmp(getSafeFieldValue(programEntry, DS_CO3, SHAPE));
        args.setExt(getSafeFieldValue(programEntry, DS_CO3, EXT));
        args.setTfk(getSafeFieldValue(programEntry, DS_CO3, TFK));
        args.setPfk(getSafeFieldValue(programEntry, DS_CO3, PFK));
        args.setSfk(getSafeFieldValue(programEntry, DS_CO3, SFK));
        args.setTooltip(getSafeFieldValue(programEntry, DS_CO3, TOOLTIP));

        var column = LegacyTelbetixColumnConverter.convert(name, title, args);
        getTelbetixDataStructurePrinter().printTelbetixDataColumn(getOut(), column);
        // Stored after printing and keyed by name, so a later column with the same name replaces
        // these arguments in the shared map.
        getJaxContext().getCellArgsMap().put(name, args);
        return programEntry.getParams();
    }

    /**
     * Returns the trimmed field text, or null when the entry yields no such field, so absent
     * fields reach the converter as null rather than as blank text.
     */
    private String getSafeFieldValue(RpgProgramHelper.ProgramEntry programEntry, String dsName, String fieldName) {
        var field = programEntry.getFieldValue(dsName, fieldName);
        return field != null ? field.asString().getValue().trim() : null;
    }

}
