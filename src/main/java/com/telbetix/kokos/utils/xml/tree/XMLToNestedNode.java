/*
 * Walks a StAX event stream and builds a tree of nodes from elements with a given local name. Each
 * such element is attached to the current parent through the NestedTagTransformer, and the walk
 * recurses when the same tag opens inside a node that is still open. It only peeks at events and
 * advances one at a time, so the event it returns to end the walk is left unread for the caller.
 */
package com.telbetix.kokos.utils.xml.tree;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;

import java.util.function.Function;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class XMLToNestedNode {

	public static <U extends TelbetixTreeNode, V> XMLEvent complete(
			XMLEventReader reader,
			NestedTagTransformer<TelbetixObject, TelbetixTreeNode> transformer, U parentNode, String tagName) throws XMLStreamException {
		// A null stop tag never matches, since String.equals(null) is false, so only the nesting
		// and tag rules end this walk.
		return complete(reader, transformer, parentNode, tagName, null);
	}
	
	public static <U extends TelbetixTreeNode, V> XMLEvent complete(
			XMLEventReader reader,
			NestedTagTransformer<TelbetixObject, TelbetixTreeNode> transformer, U parentNode, String tagName, String stopWhenCloseTag) throws XMLStreamException {

		Function<XMLEventReader, TelbetixObject> contentTransformer = transformer.getContentTransformer();

		XMLEvent event = reader.peek();
		TelbetixTreeNode node = null;
		QName currentOpenTag = null;
		// Counts opens minus closes of currentOpenTag. An end tag seen while nothing is tracked
		// drops it to -1, which means an enclosing element has closed, and the walk returns.
		int nestingLevelCurrent = 0;
		boolean found = false;
		do {

			event = reader.peek();
			if (null != event && event.isStartElement()) {
				QName startTag = event.asStartElement().getName();
				if (null == currentOpenTag) {
					currentOpenTag = startTag;
					nestingLevelCurrent++;
				} else {
					if (startTag.equals(currentOpenTag)) {
						nestingLevelCurrent++;
					}
				}
			} else if (null != event && event.isEndElement()) {
				if (event.asEndElement().getName().getLocalPart().equals(stopWhenCloseTag)) {
					return event;
				}
				QName endTag = event.asEndElement().getName();
				if (null == currentOpenTag || endTag.equals(currentOpenTag)) {
					nestingLevelCurrent--;
				}
				if (nestingLevelCurrent < 0) {
					return event;
				} else if (0 == nestingLevelCurrent && null != currentOpenTag) {
					currentOpenTag = null;
				}
			}

			// Example with Oggetto: the first <Oggetto> becomes a child of parentNode. A second
			// <Oggetto> before the first one closes recurses with the new node as parent, and that
			// inner call returns at the outer </Oggetto> without reading it.
			if (null != event && event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(tagName)) {
				if (null == node) {
					if (!found) {
						found = true;
					}
					node = transformer.transform(event.asStartElement(), parentNode);
				} else {
					complete(reader, transformer, node, tagName);
				}
			} else if (null != event && event.isStartElement()) {
				if (null != node && null != contentTransformer) {
					node.setContent(contentTransformer.apply(reader));
				} else if (null == node && found) {
					// A different element met after a node has closed ends the walk and is left
					// unread.
					return event;
				}
			} else if (null != event && event.isEndElement() && (event.asEndElement().getName().getLocalPart().equals(tagName))) {
				if (node == null) {
					return event;
				} else {
					node = null;
				}
			} else if (null != event && event.isEndElement() && !(event.asEndElement().getName().getLocalPart().equals(tagName)) && null == node && found) {
				return event;
			}

			// advance only if nothing above has consumed the current event
			if (event == reader.peek()) {
				if (reader.hasNext()) {
					reader.nextEvent();
				} else {
					// At the end of the stream the walk stops with the last peeked event.
					return event;
				}

				event = reader.peek();
			}

		} while (reader.hasNext());
		return event;
	}

}
