/*
 * Helpers for the table XML. One reads the "Colonna" column definitions into a map keyed by column
 * code. The other splits a pipe-separated "Fld" attribute into field values and restores pipes
 * that were written as an escape token.
 */
package com.telbetix.kokos.utils.xml.table;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

import org.apache.commons.lang3.StringUtils;

public class TelbetixTableUtils {

	private static final String COLUMN_TAG_NAME = "Colonna";

	private static final String FIELD_TAG_NAME = "Fld";

	public static final String GRIGLIA_TAG_NAME = "Griglia";
	
	private static final String PIPE_ESCAPE = "_$_PIPE_$_";

	private static final String[] ARR_PIPE_ESCAPE = {PIPE_ESCAPE};

	private static final String[] ARR_PIPE = {"|"};

	/**
	 * Columns are collected through XMLToList with XMLColumnTransformer, and each one is printed
	 * here. The LinkedHashMap keeps them in document order, which XMLRowTransformer uses to match
	 * field positions. A repeated code replaces the earlier column but keeps its first position. A
	 * printing failure is only logged, so the remaining columns are still mapped and printed.
	 */
	public static LinkedHashMap<String, TelbetixColumn> extractColumns(XMLEventReader xmlEventReader, OutputStream stream,
			TelbetixDataStructurePrinter printer, String exitIfTagName) throws XMLStreamException {
		LinkedHashMap<String, TelbetixColumn> map = new LinkedHashMap<>();
		List<TelbetixColumn> columns = XMLToList.extractList(XMLColumnTransformer::transform, COLUMN_TAG_NAME,
				xmlEventReader, stream, printer, exitIfTagName);
		columns.forEach(c -> {
			map.put(c.getCode(), c);
			try {
				printer.printTelbetixColumn(stream, c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		return map;
	}

	/**
	 * Returns an empty array when the element has no "Fld" attribute.
	 */
	public static String[] pipeSeparatedFieldsToStringArray(StartElement startElement) {
		String[] fields = new String[0];
		Attribute attribute = startElement.getAttributeByName(new QName(FIELD_TAG_NAME));
		if (null != attribute) {
			String v = attribute.getValue();
			fields = pipeSeparatedStringToStringArray(v);
		}
		return fields;
	}

	public static String[] pipeSeparatedStringToStringArray(String pipeSeparatedString) {
		String[] stringArray = new String[0];
		// A null or empty string yields an empty array, not one empty field.
		if (!StringUtils.isEmpty(pipeSeparatedString)) {
			// The limit -1 keeps trailing empty strings, so "a||" gives three fields, "a", "" and
			// "". The escape token is turned back into "|" only after splitting, so
			// "x_$_PIPE_$_y|z" gives "x|y" and "z".
			stringArray = pipeSeparatedString.split("\\|", -1);
			for (int i = 0; i < stringArray.length; i++) {
				if (stringArray[i].indexOf(PIPE_ESCAPE) > -1) {
					stringArray[i] = StringUtils.replaceEach(stringArray[i], ARR_PIPE_ESCAPE,
							ARR_PIPE);
				}
			}
		}
		return stringArray;
	}

}
