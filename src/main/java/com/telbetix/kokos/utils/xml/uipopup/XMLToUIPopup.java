/*
 * Builds a TelbetixUIPopup whose tree is read from the reader's current position up to the UIPopup
 * close tag. Each top-level Oggetto becomes a child of a fresh root node.
 */
package com.telbetix.kokos.utils.xml.uipopup;

import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;
import com.telbetix.kokos.sdk.model.data.TelbetixUIPopup;
import com.telbetix.kokos.utils.xml.tree.XMLToTelbetixTreeNode;

import java.io.Serializable;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

/**
 * Builds a {@link TelbetixUIPopup} from a XML event reader
 */
public class XMLToUIPopup implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String UIPOPUP_TAG_NAME = "UIPopup";

	public static TelbetixUIPopup transform(XMLEventReader reader) throws XMLStreamException {
		TelbetixUIPopup uiPopup = new TelbetixUIPopup();
		TelbetixTreeNode rootNode = new TelbetixTreeNode();
		// Elements before the first Oggetto, such as the UIPopup start tag itself, are read past
		// without producing nodes.
		XMLToTelbetixTreeNode.complete(rootNode, reader,UIPOPUP_TAG_NAME);
		uiPopup.setTelbetixTreeNode(rootNode);
		return uiPopup;
	}
}
