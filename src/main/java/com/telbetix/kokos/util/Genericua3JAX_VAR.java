/*
 * Writes one variable through the Telbetix data structure printer and hands the parameters back.
 * The variable's name, type and value are read from a data structure among the RPG program
 * parameters. setProgramName must be called first, because execute uses that name to get the
 * program helper that maps the parameters to fields.
 */
package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

public abstract class Genericua3JAX_VAR extends KokosProgram {

    /**
     * Names of the data structure and of its name, type and value fields within the program's
     * parameters.
     */
    private static String DS_VARIABLES_PARAM = "£JaxDSVar";
    private static String DS_VARIABLES_FIELD_NAME_PARAM = "£JaxVarNam";
    private static String DS_VARIABLES_FIELD_TYPE_PARAM = "£JaxVarTip";
    private static String DS_VARIABLES_FIELD_VALUE_PARAM = "£JaxVarVal";

    private String programName = null;

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        // Fails before any parameter is read when no program name has been set.
        if (programName == null) {
            throw new RuntimeException("By using `Generic£JAX_VAR` you have to set `programName` with set method.");
        }

        RpgProgramHelper rpgProgramHelper = getRpgProgramHelper(programName);
        RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);
        TelbetixVariable var = new TelbetixVariable();
        var.setName(  (programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_NAME_PARAM).asString().getValue()).trim());
        // The type is lowercased and trimmed, so " NUM " becomes "num". The name and value are
        // only trimmed and keep their case.
        var.setType(  (programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_TYPE_PARAM).asString().getValue()).toLowerCase().trim());
        var.setValue( (programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_VALUE_PARAM).asString().getValue()).trim());

        getTelbetixDataStructurePrinter().printVariable(new TelbetixVariable[]{var});

        return params;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

}
