package com.telbetix.kokos.utils.xml.tree;

import java.util.function.Function;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

/**
 * Represents an operation that accepts a {@link StartElement} and a parent node, and transforms the startElement in a <code>U</code> subtype node.
 * The function adds the <code>U</code> subtype node transformed from the startElement param to the children of the parent node and returns it.
 */
public interface NestedTagTransformer<V, U> {

	/**
	 * Transforms startElement param in a node, adds it to the children list of the parent node and returns it.
	 *
	 * @param parentNode parent node of the startElement to add in the children list of parent node.
	 * @param startElement represents a xml tag that will be transformed in a node
	 * @return Returns the node transformed from the startElement.
	 */
	U transform(StartElement startElement, U parentNode);

	/**
	 * Returns the transformer that will extract the content of a node
	 *
	 * @return the transformer that will extract the content of a node
	 */
	Function<XMLEventReader, V> getContentTransformer();

	/**
	 * Sets the transformer that will extract the content of a node
	 */
	void setContentTransformer(Function<XMLEventReader, V> contentTransformer);

}
