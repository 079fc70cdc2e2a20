/*
 * Builds a TelbetixRow from one row's field values. The i-th field is paired with the i-th column
 * in the column map's order, and each cell is stored under that column's code. The column's object
 * type, parameter and tooltip flag are copied into the cell.
 */
package com.telbetix.kokos.utils.xml.table;

import com.telbetix.kokos.sdk.model.data.TelbetixCell;
import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.model.data.TelbetixRow;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class XMLRowTransformer extends AbstractTelbetixTableTransformer<TelbetixRow> {

	static final Pattern PATTERN = Pattern.compile("\\[([^\\]]*)\\]");

	@Override
	public TelbetixRow apply(String[] fields) {
		TelbetixRow row = new TelbetixRow();

		Map<String, TelbetixCell> cellFields = new HashMap<>();

		int columnPosition = 0;
		for (String key : getColumnsMap().keySet()) {

			TelbetixColumn c = getColumnsMap().get(key);

			TelbetixCell cell = new TelbetixCell();
			cell.setName(key);

			TelbetixObject obj = new TelbetixObject();
			// Type and parameter are copied only when the column has an "Ogg" value. Otherwise the
			// object carries just the field as its code.
			if (c.getOgg() != null) {
				obj.setType(c.getObjType());
				obj.setParameter(c.getObjParameter());
			}
			// There must be at least as many fields as columns, since fewer throws
			// ArrayIndexOutOfBoundsException. Extra fields are ignored.
			obj.setCode(fields[columnPosition]);

			cell.setTelbetixObject(obj);
			cell.setTooltip(c.isTooltip());
			columnPosition++;

			cellFields.put(key, cell);
		}

		row.setFields(cellFields);

		return row;

	}

}
