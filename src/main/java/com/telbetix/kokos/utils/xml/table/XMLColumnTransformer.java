/*
 * Builds a TelbetixColumn from the attributes of the current "Colonna" start element. Each
 * attribute is looked up by a name taken from the enum, and the matching property is set only when
 * that attribute is present; otherwise the property keeps the column's default. The reader is
 * peeked, not advanced, so XMLToList moves past the element.
 */
package com.telbetix.kokos.utils.xml.table;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixGraphComp;

import java.io.Serializable;
import java.util.Optional;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

public class XMLColumnTransformer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's name() is used directly as an attribute name, for example IO reads attribute
	 * "IO". Renaming a constant therefore changes which attribute is read.
	 */
	private enum TelbetixColumnAttribute {
		Cod, Txt, Tip, Lun, Ogg, Fill, IO, Dpy, Aut, ETxt, Grp, Cmp, Ext, Formula, TfK, PfK, SfK, Tooltip;
	}

	/**
	 * Without "Cod" the code stays unset. extractColumns uses that code as the map key, so columns
	 * lacking it end up under one shared key.
	 */
	private static void setCode(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.Cod.name())))
				.ifPresent(attr -> c.setCode(attr.getValue()));
	}

	private static void setFill(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.Fill.name())))
				.ifPresent(attr -> c.setFill(attr.getValue()));
	}

	private static void setInputOutput(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.IO.name())))
				.ifPresent(attr -> c.setIo(attr.getValue()));
	}

	private static void setLun(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.Lun.name())))
				.ifPresent(attr -> c.setLun(attr.getValue()));
	}

	private static void setTelbetixClass(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.Ogg.name())))
				.ifPresent(attr -> c.setOgg(attr.getValue()));
	}

	private static void setText(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.Txt.name())))
				.ifPresent(attr -> c.setText(attr.getValue()));
	}

	/**
	 * Both the raw string and the graph component parsed from it by TelbetixGraphComp.fromString
	 * are stored.
	 */
	private static void setCmp(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.Cmp.name())))
				.map(attr -> attr.getValue())
				.ifPresent(value -> {
					c.setCmp(value);					
					c.setGraphComp(TelbetixGraphComp.fromString(value));
				});
	}

	private static void setExt(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.Ext.name())))
				.ifPresent(attr -> c.setExtension(attr.getValue()));
	}

	/**
	 * Only "Yes" in any case, such as "YES" or "yes", gives true. Any other value, such as "Y" or
	 * "true", gives false.
	 */
	private static void setTooltip(TelbetixColumn c, StartElement startElement) {
		Optional.ofNullable(startElement.getAttributeByName(new QName(TelbetixColumnAttribute.Tooltip.name())))
				.ifPresent(attr -> c.setTooltip(attr.getValue().equalsIgnoreCase("Yes")));
	}

	public static TelbetixColumn transform(XMLEventReader reader) {
		TelbetixColumn column = new TelbetixColumn();
		try {
			// The reader must sit on a start element. XMLStreamException from peek is wrapped
			// unchecked so that transform can be passed to XMLToList as a Function.
			StartElement startElement = reader.peek().asStartElement();
			setCode(column, startElement);
			setText(column, startElement);
			setLun(column, startElement);
			setFill(column, startElement);
			// Sets "Ogg", which XMLRowTransformer checks before copying the object type and
			// parameter into a cell.
			setTelbetixClass(column, startElement);
			setInputOutput(column, startElement);
			setCmp(column, startElement);
			setExt(column, startElement);
			setTooltip(column, startElement);
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
		return column;
	}

}
