/*
 * Reads a StAX event stream and sends each recognized element, matched by local name without
 * regard to case, to its own supplier, passing the result to a callback that either builds an
 * in-memory structure or streams it through a printer. handle and handleByStreaming set the fun
 * field, and then both run _handle, which holds the per-parse state: the grid supplier whose
 * column args feed the row and node suppliers, the cover supplier also given to each setup
 * supplier, the collected layouts and a running cell count. Service separators are stored in
 * static XMLFormatConfig fields, so a Service must come before the first Riga or Oggetto to affect
 * them. The cover and the merged layout reach the callback only after the loop ends.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.as400proxy.model.ServiceNode;
import com.telbetix.kokos.as400proxy.model.lang.ApplicationMessage;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixAction;
import com.telbetix.kokos.sdk.model.data.TelbetixCover;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructureType;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.data.TelbetixSetup;
import com.telbetix.kokos.sdk.model.data.TelbetixVariable;
import com.telbetix.kokos.sdk.util.DataStructureUtil;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The XMLReader implementation for TelbetixDataStructure
 */
public class XMLDefaultTelbetixDataStructureHandler implements XMLTelbetixDataStructureHandlerInterface<TelbetixDataStructure> {
	/**
	 * Set by handle and handleByStreaming and read by _handle for its SS check, so _handle relies
	 * on one of them having run first.
	 */
	private Fun fun;

	private final ExecutionContext context;

	public XMLDefaultTelbetixDataStructureHandler(ExecutionContext context) {
		this.context = context;
	}

	@Override
	public TelbetixDataStructure handle(XMLEventReader reader, Fun fun, String interruptedElement) throws Exception {
		this.fun = fun;

		// The component code picks the structure type, whose management class is created by
		// reflection through its no-argument constructor and wrapped in a builder callback.
		TelbetixDataStructureType type = TelbetixDataStructureType.getFromCode(fun.getComponent());

		var callback = new XMLTelbetixDataStructureBuilderCallback(type.getManagementClass().getDeclaredConstructor().newInstance());

		_handle(reader, callback, interruptedElement);

		// The result exists only after the whole parse has fed the callback.
		return callback.build();
	}

	@Override
	public void handleByStreaming(TelbetixDataStructurePrinter printer, OutputStream out, XMLEventReader reader, Fun fun,
								  String interruptedElement) throws Exception {
		this.fun = fun;

		var callback = new XMLTelbetixDataStructureStreamingCallback(printer, out);

		// Initialization is printed before any element is read and finalization after _handle
		// returns; an exception from _handle means no finalization is printed.
		printer.printTelbetixDataStructureInitialization(out, fun);

		_handle(reader, callback, interruptedElement);

		printer.printTelbetixDataStructureFinalization(out, fun);
	}

	public void _handle(XMLEventReader reader, XMLTelbetixDataStructureCallback callback, String interruptedElement) throws Exception {
		XMLTelbetixGridSupplier gridSupplier = new XMLTelbetixGridSupplier();
		List<LayoutNode> layoutList = new ArrayList<>();
		XMLTelbetixCoverSupplier coverSupplier = new XMLTelbetixCoverSupplier();
		XMLTelbetixRowSupplier rowSupplier = null;
		XMLTelbetixDataNodeSupplier nodeSupplier = null;

		int cellCounter = 0;
		// Counts the cells of delivered rows against a default ceiling of 300000.
		int maxNumberOfCells = Integer.parseInt("300000");

		// An SS containing SUB(X01) removes the limit; otherwise a MAX_NUMBER_OF_CELLS environment
		// value, if set, replaces the default and must parse as an int, or a NumberFormatException
		// is thrown.
		if (fun.getSS() != null && fun.getSS().contains("SUB(X01)")) {
			maxNumberOfCells = Integer.MAX_VALUE;
		} else if (System.getenv("MAX_NUMBER_OF_CELLS") != null) {
			maxNumberOfCells = Integer.parseInt(System.getenv("MAX_NUMBER_OF_CELLS"));
		}

		// The branches are separate ifs, not else-ifs, so every start element is tested against
		// every name, and each supplier reads from this same reader.
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();

			if (event.isStartElement()) {
				StartElement startElement = event.asStartElement();

				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("Service")) {
					// Separators go into static fields, so later rows and nodes of this parse, and
					// any other parse in the same JVM, use them until the next Service.
					ServiceNode service = new XMLTelbetixServiceSupplier().handleStartElement(reader, event.asStartElement());
					XMLFormatConfig.setDecimalSeparator(service.getDecimalSeparator());
					XMLFormatConfig.setGroupingSeparator(service.getGroupingSeparator());
				}

				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equalsIgnoreCase("RFunction")) {
					String rfunction = new XMLTelbetixRFunctionSupplier().handleStartElement(reader, event.asStartElement());
					callback.handleRFunction(rfunction);
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Griglia")) {
					List<TelbetixDataColumn> columns = gridSupplier.handleStartElement(reader, startElement);
					callback.handleGrid(columns);
				}

				// Once the counter reaches the limit, later Riga elements are no longer given to
				// the row supplier, so their rows are dropped.
				if (startElement.getName().getLocalPart().equalsIgnoreCase("Riga") && cellCounter < maxNumberOfCells) {
					if (rowSupplier == null) {
						// Rows need column args from the grid supplier; if it has no cell args map
						// yet, the parse stops with a translated error.
						if (gridSupplier.getCellArgsMap() == null) {
							throw new Exception(context.getLanguage().translate(ApplicationMessage.ROWS_WITHOUT_COLUMNS));
						}

						// Created once, so the separators current at the first Riga apply to every
						// row of this parse.
						rowSupplier = new XMLTelbetixRowSupplier(gridSupplier.getCellArgsMap(),
								XMLFormatConfig.getDecimalSeparator(),
								XMLFormatConfig.getGroupingSeparator());
					}

					TelbetixDataRow row = rowSupplier.handleStartElement(reader, startElement);

					// A null row is neither counted nor delivered.
					if (row != null) {
						cellCounter += row.getCells().size();
						callback.handleRow(row);
					}

					// Checked right after the count grows, so the warning is sent once, for the
					// row that reaches the limit: with a limit of 300000, 299995 cells so far and
					// a 10-cell row, the count becomes 300005, the warning is sent and no later
					// Riga is converted.
					if (cellCounter >= maxNumberOfCells) {
						callback.handleMessages(
								List.of(TelbetixMessageBuilder.builder().message(
										context.getLanguage().translate(ApplicationMessage.TOO_MANY_CELLS,
												maxNumberOfCells)).mode(TelbetixMessage.TelbetixMessageMode.PM).gravity(TelbetixMessage.TelbetixMessageGravity.WARNING).build())
						);
					}
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Oggetto")) {
					// Unlike rows, nodes need no grid: the base class replaces a null args map
					// with an empty one.
					if (nodeSupplier == null) {
						nodeSupplier = new XMLTelbetixDataNodeSupplier(gridSupplier.getCellArgsMap(),
								XMLFormatConfig.getDecimalSeparator(),
								XMLFormatConfig.getGroupingSeparator(),
								context.getLanguage());
					}

					TelbetixDataNode node = nodeSupplier.handleStartElement(reader, startElement);
					callback.handleNode(node);

					// Handle messages from node conversion (e.g. invalid numbers)
					List<TelbetixMessage> nodeMessages = nodeSupplier.getMessages();
					// getMessages returns the list left by the supplier's latest conversion; only
					// a non-empty list is forwarded.
					if (!nodeMessages.isEmpty()) {
						callback.handleMessages(nodeMessages);
					}
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("UIPopup")) {
					List<TelbetixDataNode> buttons = new XMLTelbetixUIPopupSupplier(context.getLanguage()).handleStartElement(reader, startElement);
					callback.handleButtons(buttons);
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Messaggi")) {
					List<TelbetixMessage> messages = new XMLTelbetixMessagesSupplier().handleStartElement(reader, startElement);
					callback.handleMessages(messages);
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Messaggio")) {
					TelbetixMessage message = new XMLTelbetixMessageSupplier().handleStartElement(reader, event.asStartElement());
					callback.handleMessages(List.of(message));
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Actions")) {
					List<TelbetixAction> actions = new XMLTelbetixActionsSupplier().handleStartElement(reader, startElement);
					callback.handleActions(actions);
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Contenuto")) {
					TelbetixDataNode node = new XMLTelbetixContentSupplier().handleStartElement(reader, startElement);
					callback.handleNode(node);
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Setup")) {
					XMLTelbetixSetupSupplier setupSupplier = new XMLTelbetixSetupSupplier();
					// Every setup supplier gets the one cover supplier, so Setup and Cover
					// elements both feed the single cover read after the loop.
					setupSupplier.setFrmSupplier(coverSupplier);
					TelbetixSetup setup = setupSupplier.handleStartElement(reader, startElement);
					callback.handleSetup(setup);
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Variables")) {
					// The variables supplier is given the callback itself as well as the context.
					List<TelbetixVariable> variables = new XMLTelbetixVariablesSupplier(callback, context)
							.handleStartElement(reader, startElement);
					callback.handleVariables(variables);
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Layout")) {
					// Layouts are only collected here and merged once after the loop.
					layoutList.add(new XMLTelbetixLayoutSupplier().handleStartElement(reader, startElement));
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Cover")) {
					coverSupplier.handleStartElement(reader, startElement);
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Links")) {
					List<TelbetixDataNode> nodes = new XMLTelbetixLinksSupplier().handleStartElement(reader, startElement);
					for (TelbetixDataNode node : nodes) {
						callback.handleNode(node);
					}
				}

				if (startElement.getName().getLocalPart().equalsIgnoreCase("Elemento")) {
					TelbetixDataNode node = new XMLTelbetixElementSupplier().handleStartElement(reader, event.asStartElement());
					callback.handleNode(node);
				}
			}

			if (event.isEndElement()) {
				EndElement endElement = event.asEndElement();

				// With a non-null interruptedElement, the first end tag with that name, in any
				// case, ends the parse and leaves the rest of the stream unread; with null the
				// whole stream is read.
				if (interruptedElement != null && endElement.getName().getLocalPart().equalsIgnoreCase(interruptedElement)) {
					break;
				}
			}
		}

		TelbetixCover merged = coverSupplier.getCover();

		// The cover is passed only when one was built, while the merged layout is always passed.
		if (merged != null) {
			callback.handleCover(merged);
		}

		TelbetixLayout layout = DataStructureUtil.mergeLayouts(layoutList);
		callback.handleLayout(layout);
	}
}
