/*
 * Scans an XML event stream and collects one transformed value per element with the given name. It
 * stops when that run of elements ends, when the exit tag appears, or when input runs out.
 * Transformers see the reader on the matching start element and must not advance it. The loop
 * itself consumes one event per pass.
 */
package com.telbetix.kokos.utils.xml.table;

import com.telbetix.kokos.sdk.model.data.TelbetixRow;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class XMLToList {	
	
	public static <T> List<T> extractList(Function<XMLEventReader, T> transformer, String tagName, XMLEventReader reader, OutputStream stream, TelbetixDataStructurePrinter printer, String exitIfTagName) throws XMLStreamException {
		List<T> list = new LinkedList<>();
		boolean found = false;
		while (true) {
			XMLEvent event = reader.peek();
			// If you find another subservice, exit
			if (isElement(event, exitIfTagName)) {
				break;
			}
			// After the first match, any start or end element with another name ends the scan. End
			// tags of the same name, such as "</Riga>", and text events do not, so only one
			// contiguous group is read.
			if (null != event && found && isAnotherElement(event, tagName)) {
				break;
			}
			if (null != event && event.isStartElement()
					&& tagName.equals(event.asStartElement().getName().getLocalPart())) {
				if (!found) {
					found = true;
				}
				T ris = transformer.apply(reader);
				// Null results are skipped rather than added to the list.
				if (ris != null) {
					list.add(ris);

					try {		
						// Only rows are printed here. Columns are printed by extractColumns, and a
						// printing failure is logged without dropping the value.
						if(ris instanceof TelbetixRow) {
							printer.printTelbetixRow(stream, (TelbetixRow) ris);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
			
			event = reader.peek();
			// The inspected event, including a matched start element, is consumed here.
			if (reader.hasNext()) {
				reader.nextEvent();
			} else {
				break;
			}
		}
		return list;
	}

	private static boolean isAnotherElement(XMLEvent event, String tagName) {
		return null != event
				&& (event.isStartElement() && !event.asStartElement().getName().getLocalPart().equals(tagName)
						|| event.isEndElement() && !event.asEndElement().getName().getLocalPart().equals(tagName));
	}

	private static boolean isElement(XMLEvent event, String tagName) {
		return null != event
				&& (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(tagName)
						|| event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(tagName));
	}
}
