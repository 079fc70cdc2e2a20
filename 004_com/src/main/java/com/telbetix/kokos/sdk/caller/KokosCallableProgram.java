/*
 * Runs a program that takes and returns flat key/value maps, and streams the result as a one-row
 * grid. The overriding execute first stores the printer, stream, executor id and context. It then
 * finds the subclass's execute(Map, ExecutionContext) by reflection and parses the ENTRY value of
 * the FUN input into its argument map. Finally it turns the returned map into columns and a single
 * row, written in that order.
 */
package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosException;
import com.telbetix.kokos.sdk.model.data.TelbetixCell;
import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class KokosCallableProgram extends KokosService {

    @Override
    public void execute(Fun request, ExecutionContext context, OutputStream out, TelbetixDataStructurePrinter printer,
	    String microExecutorId) throws Exception {
	this.printer = printer;
	this.out = out;
	this.microExecutorId = microExecutorId;

	this.context = context;
	Class<?>[] parameters = new Class<?>[] { Map.class, ExecutionContext.class };
	Method methodToExecute = getClass().getMethod("execute", parameters);
	if (methodToExecute == null) {
	    throw new KokosException("Method " + request.getFunction() + " not declared for service "
		    + request.getService());
	}

	// The ENTRY value taken from the input is parsed a second time by RegexManager into the map
	// handed to the subclass.
	String attributeToSwitch = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(request.getINPUT(), "ENTRY");
	Map<String, String> switchMap = RegexManager.parseKeyValueBetweenBrackets(attributeToSwitch);
	@SuppressWarnings("unchecked")
	Map<String, String> returnedMap = (Map<String, String>) methodToExecute.invoke(this, switchMap, context);

	List<TelbetixColumn> columns = new ArrayList<>();
	Map<String, TelbetixCell> fields = new HashMap<>();
	// Each returned key gives one column and one cell, both named by the key. For example, {QTY=5}
	// gives column QTY with code and text QTY, and a cell whose object code is 5. Column order
	// follows the returned map's iteration order.
	for (String keyVariableRead : returnedMap.keySet()) {

	    TelbetixColumn telbetixColumn = new TelbetixColumn();
	    telbetixColumn.setCode(keyVariableRead);
	    telbetixColumn.setText(keyVariableRead);
	    columns.add(telbetixColumn);
	    TelbetixCell telbetixCell = new TelbetixCell();
	    TelbetixObject telbetixObject = new TelbetixObject();
	    telbetixObject.setCode(returnedMap.get(keyVariableRead));
	    telbetixCell.setName(keyVariableRead);
	    telbetixCell.setTelbetixObject(telbetixObject);
	    fields.put(keyVariableRead, telbetixCell);
	}

	TelbetixRow row = new TelbetixRow();
	row.setFields(fields);

	// Columns go out before the row; both writes use the out and printer fields set at the top of
	// execute.
	writeColumns(columns);
	writeRow(row);

    }

    /*
     * Receives the key/value pairs parsed from the ENTRY of the FUN input and
     * returns the key/value pairs written back as a single row.
     */
    public abstract Map<String, String> execute(Map<String, String> arguments, ExecutionContext context)
	    throws Exception;

}
