/*
 * Reads one grid column definition from the data structures £JAXDSCOL and £JAXDSCO3, prints it as
 * a data column on the program output, and records the cell settings for that column in the jax
 * context under its name. Field values are fetched through getSafeFieldValue, so an absent field
 * reaches the converters as null.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixColumnConverterArgs;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public class ua3JAX_ACOL extends KokosProgram {

    /**
     * Names of the two data structures and of the fields read from them; fields up to TITLE,
     * EXTENDED_TITLE and FORMULA belong to £JAXDSCOL, and those from SHAPE on belong to £JAXDSCO3.
     */
    private static final String DS_COL = "£JAXDSCOL";
    private static final String DS_CO3 = "£JAXDSCO3";
    private static final String NAME = "£JAXCCD";
    private static final String TITLE = "£JAXCTX";

	private static final String EXTENDED_TITLE = "£JAXCTXE";

	private static final String OBJ = "£JAXCOG";
    private static final String IO = "£JAXCIO";
    private static final String LENGTH = "£JAXCLU";
    private static final String FILL = "£JAXCFI";
    private static final String FORMULA = "£JAXCFO";

    private static final String SHAPE = "£JAX3CO";
    private static final String EXT = "£JAX3EC";
    private static final String TFK = "£JAX3TK";

	private static final String PFK = "£JAX3PK";
	private static final String SFK = "£JAX3SK";

	private static final String TOOLTIP = "£JAX3TT";


    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> paramsMap, ExecutionContext context) throws Exception {

        RpgProgramHelper rpgProgramHelper = this.getRpgProgramHelper("£JAX_ACOL");
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(paramsMap);

        String name = getSafeFieldValue(programEntry, DS_COL, NAME);

        String txt = getSafeFieldValue(programEntry, DS_COL, TITLE);
		// The title below falls back as follows: a blank short text with an extended text of Total
		// gives Total, a null short text with no extended field gives null, and an empty short
		// text with no extended field stays empty.
		String extTxt = getSafeFieldValue(programEntry, DS_COL, EXTENDED_TITLE);

		// Titolo: testo breve se valorizzato, altrimenti testo esteso (se presente)
		String title = (txt == null || txt.isBlank()) ? (extTxt == null ? txt : extTxt) : txt;

        LegacyTelbetixColumnConverterArgs args = new LegacyTelbetixColumnConverterArgs();
        args.setOgg(getSafeFieldValue(programEntry, DS_COL, OBJ));
        args.setIo(getSafeFieldValue(programEntry, DS_COL, IO));
        args.setLun(getSafeFieldValue(programEntry, DS_COL, LENGTH));
        args.setFill(getSafeFieldValue(programEntry, DS_COL, FILL));
        args.setFormula(getSafeFieldValue(programEntry, DS_COL, FORMULA));

        args.setCmp(getSafeFieldValue(programEntry, DS_CO3, SHAPE));
        args.setExt(getSafeFieldValue(programEntry, DS_CO3, EXT));
        args.setTfk(getSafeFieldValue(programEntry, DS_CO3, TFK));
		args.setPfk(getSafeFieldValue(programEntry, DS_CO3, PFK));
		args.setSfk(getSafeFieldValue(programEntry, DS_CO3, SFK));
		args.setTooltip(getSafeFieldValue(programEntry, DS_CO3, TOOLTIP));

        // The cell settings carry only the OBJ, IO, SHAPE and FORMULA fields, a subset of the
        // column settings.
        LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
        cellArgs.setOgg(getSafeFieldValue(programEntry, DS_COL, OBJ));
        cellArgs.setIo(getSafeFieldValue(programEntry, DS_COL, IO));
        cellArgs.setCmp(getSafeFieldValue(programEntry, DS_CO3, SHAPE));
        cellArgs.setFormula(getSafeFieldValue(programEntry, DS_COL, FORMULA));

        getTelbetixDataStructurePrinter().printTelbetixDataColumn(getOut(), LegacyTelbetixColumnConverter.convert(name, title, args));
        // The map is keyed by name, so a later column with the same name replaces these settings.
        getJaxContext().getCellArgsMap().put(name, cellArgs);

        return programEntry.getParams();
    }

    /**
     * Returns the field's text trimmed, or null when the entry has no such field in that data
     * structure.
     */
    private String getSafeFieldValue(RpgProgramHelper.ProgramEntry programEntry, String dsName, String fieldName) {
        Value field = programEntry.getFieldValue(dsName, fieldName);
        return field != null ? field.asString().getValue().trim() : null;
    }
}
