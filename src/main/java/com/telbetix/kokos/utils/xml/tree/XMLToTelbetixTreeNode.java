/*
 * Turns the Oggetto elements of an XML event stream into a tree of TelbetixTreeNode under a given
 * root. A single static NestedTagTransformer creates and attaches the nodes, while XMLToNestedNode
 * drives the walk.
 */
package com.telbetix.kokos.utils.xml.tree;

import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

/**
 * Transforms an xml event reader tree in a TelbetixTreeNode tree.
 */
public class XMLToTelbetixTreeNode {

	private static NestedTagTransformer<TelbetixObject, TelbetixTreeNode> telbetixTreeNodeTransformer;

	public static NestedTagTransformer<TelbetixObject, TelbetixTreeNode> createTelbetixTreeNodeTransformer() {
		return new NestedTagTransformer<TelbetixObject, TelbetixTreeNode>() {

			private TelbetixTreeNode createTelbetixTreeNode(StartElement startElement) {
				TelbetixTreeNode node = new TelbetixTreeNode();
				node.setContent(new XMLToTelbetixObject().apply(startElement, XMLToTelbetixObject.TYPE_TREE));
				return node;
			}
			
			@Override
			public TelbetixTreeNode transform(StartElement se, TelbetixTreeNode parentNode) {
				TelbetixTreeNode telbetixTreeNode = createTelbetixTreeNode(se);
				// The new node goes at the end of a fresh copy of the parent's children, and that
				// copy is set back, so siblings keep document order.
				List<TelbetixTreeNode> children = new ArrayList<>(parentNode.getChildren());
				children.add(telbetixTreeNode);
				parentNode.setChildren(children);
				return telbetixTreeNode;
			}

			@Override
			public Function<XMLEventReader, TelbetixObject> getContentTransformer() {
				// With no content transformer, XMLToNestedNode skips other elements nested inside
				// an Oggetto. Node content comes only from the Oggetto start tag's attributes.
				return null;
			}

			@Override
			public void setContentTransformer(Function<XMLEventReader, TelbetixObject> contentTransformer) {
				// content transformers are not supported: the value is ignored
			}
		};
	}

	private static final String NODE_TAG_NAME = "Oggetto";

	static {
		// Built once and shared by every call. The anonymous transformer holds no fields of its
		// own.
		telbetixTreeNodeTransformer = createTelbetixTreeNodeTransformer();
	}

	/**
	 * An end tag whose local name equals endIfCloseTag, met at the top level of the walk, stops it
	 * and is not read.
	 */
	public static void complete(TelbetixTreeNode rootNode, XMLEventReader reader, String endIfCloseTag) throws XMLStreamException {
		XMLToNestedNode.complete(reader, telbetixTreeNodeTransformer, rootNode, NODE_TAG_NAME, endIfCloseTag);
	}
}
