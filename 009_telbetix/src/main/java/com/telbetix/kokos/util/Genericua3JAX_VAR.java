/*
 * Reads one variable's name, type and value from three fields of the data structure parameter of
 * an RPG program call, then prints the variable through the data structure printer. A subclass
 * must call setProgramName before execute, because execute uses that name to get the program
 * helper that maps the raw parameters onto named fields.
 */
package com.telbetix.kokos.util;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.rpgparser.interpreter.Value;

import java.util.LinkedHashMap;

abstract public class Genericua3JAX_VAR extends KokosProgram {
	
	private static String DS_VARIABLES_PARAM = "£JaxDSVar";
	private static String DS_VARIABLES_FIELD_NAME_PARAM = "£JaxVarNam";
	private static String DS_VARIABLES_FIELD_TYPE_PARAM = "£JaxVarTip";
	private static String DS_VARIABLES_FIELD_VALUE_PARAM = "£JaxVarVal";
	
	private String programName = null;

	@Override
	public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context)
			throws Exception {
		
		// programName starts null, so execute fails on every call until setProgramName has been
		// called.
		if (programName == null) {
			throw new RuntimeException("By using `Generic£JAX_VAR` you have to set `programName` with set method.");
		}
		
		RpgProgramHelper rpgProgramHelper = getRpgProgramHelper(programName);
		RpgProgramHelper.ProgramEntry programEntry = rpgProgramHelper.newProgramEntryByParams(params);

		TelbetixVariable variable = new TelbetixVariable();

		variable.setName(programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_NAME_PARAM).asString().getValue().trim());
		// The type is lowercased as well as trimmed, so " NUM " becomes "num"; the name and value
		// keep their case.
		variable.setType(programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_TYPE_PARAM).asString().getValue().toLowerCase().trim());
		variable.setValue(programEntry.getFieldValue(DS_VARIABLES_PARAM, DS_VARIABLES_FIELD_VALUE_PARAM).asString().getValue().trim());

		getTelbetixDataStructurePrinter().printVariable(variable);
		
		// The incoming map is returned as it was passed; no field is written back.
		return params;
	}
	
	public void setProgramName(String programName) {
		this.programName = programName;
	}
}
