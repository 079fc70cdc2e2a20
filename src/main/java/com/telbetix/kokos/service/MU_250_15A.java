/*
 * Reads the NAM entry from the bracketed INPUT, passes it to CobolExample.callExample and writes
 * the returned string either as a tree node's K or as the only cell of a one-column table,
 * depending on the requesting component.
 */
package com.telbetix.kokos.service;

import com.telbetix.cobol_source.CobolExample;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataColumnBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataRowBuilder;

import java.util.Map;

/**
 * Calls the COBOL example with the NAM input and returns its response
 * as a tree node (TRE) or as a single column table (EXB).
 */
public class MU_250_15A extends AbstractCobolService {

	@ServiceMethod(value = "GET.NAM")
	public void getName(Fun fun, ExecutionContext execContext) throws Exception {

		// receive
		// key=NAM
		// and
		// component=TRE
		// or
		// component=EXB

		Map<String, String> cobolInputMap = RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT());

		// A missing NAM entry yields null, which is passed on to callExample as is.
		String cobolInput = cobolInputMap.get("NAM");

		CobolExample cobolExample = new CobolExample();

		String cobolOuput = cobolExample.callExample(cobolInput);

		// Any component other than TRE or EXB writes nothing, and a null component throws
		// NullPointerException here.
		if (fun.getComponent().equals("TRE")) {

			TelbetixDataNode node = TelbetixDataNodeBuilder.builder()
					.objK(cobolOuput)
					.build();

			writeDataNode(node, false);
		} else if (fun.getComponent().equals("EXB")) {
			TelbetixDataColumn col = TelbetixDataColumnBuilder.builder()
					.name("COL1")
					.title("Response")
					.build();

			// The column is written before the row, and the row's cell key COL1 has to match the
			// column name defined above.
			writeDataColumn(col);

			TelbetixDataRow row = TelbetixDataRowBuilder.builder()
					.cell("COL1", TelbetixDataCellBuilder.builder()
							.objK(cobolOuput)
							.build())
					.build();
			writeDataRow(row);
		}

	}
}
