/*
 * Receives the parts of a data structure from the XML reader, one call per part as it is read.
 * Single values (redirect function, setup, cover, layout) and whole groups (columns, buttons,
 * messages, actions, variables) arrive in one call each, while rows and nodes arrive one per call.
 * Every method declares Exception, so an implementation may throw checked exceptions.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixCover;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;

import java.util.List;

/**
 * Receives the parts of a data structure in the order the XML gives them.
 */
public interface XMLTelbetixDataStructureCallback {

	void handleRFunction(String rfunction) throws Exception;

	void handleGrid(List<TelbetixDataColumn> columns) throws Exception;

	/**
	 * Called once for each row, not once for the whole set of rows.
	 */
	void handleRow(TelbetixDataRow row) throws Exception;

	void handleNode(TelbetixDataNode node) throws Exception;

	void handleButtons(List<TelbetixDataNode> buttons) throws Exception;

	void handleMessages(List<TelbetixMessage> messages) throws Exception;

	void handleActions(List<TelbetixAction> actions) throws Exception;

	void handleSetup(TelbetixSetup setup) throws Exception;

	void handleVariables(List<TelbetixVariable> variables) throws Exception;

	void handleCover(TelbetixCover cover) throws Exception;

	/**
	 * Implementations may ignore the layout; the structure builder does.
	 */
	void handleLayout(TelbetixLayout layout) throws Exception;
}
