/*
 * Implements the handler interface for TelbetixDataStructure by passing every call to an
 * XMLDefaultTelbetixDataStructureHandler built once at construction. It also holds the
 * update-service payloads supplied by the caller.
 */
package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.as400proxy.model.UpdateServicePayload;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLEventReader;

/**
 * The proxy's XML reader: the default handler does the work; without a context (a call outside a
 * request) an empty one is used.
 */
public class XMLTelbetixDataStructureHandler implements XMLTelbetixDataStructureHandlerInterface<TelbetixDataStructure> {

	/**
	 * Kept exactly as given and returned by the getter; neither conversion method reads it.
	 */
	private final List<UpdateServicePayload> updateServicePayloads;
	private final XMLDefaultTelbetixDataStructureHandler handler;

	public XMLTelbetixDataStructureHandler(List<UpdateServicePayload> updateServicePayloads, ExecutionContext context) {
		this.updateServicePayloads = updateServicePayloads;
		// A null context is replaced here by a new ExecutionContext, so the default handler always
		// receives a non-null one.
		this.handler = new XMLDefaultTelbetixDataStructureHandler(context != null ? context : new ExecutionContext());
	}

	public List<UpdateServicePayload> getUpdateServicePayloads() {
		return updateServicePayloads;
	}

	@Override
	public TelbetixDataStructure handle(XMLEventReader reader, Fun fun, String interruptedElement) throws Exception {
		// interruptedElement is passed on unchanged; a null value reads the whole document.
		return handler.handle(reader, fun, interruptedElement);
	}

	@Override
	public void handleByStreaming(TelbetixDataStructurePrinter printer, OutputStream out, XMLEventReader reader, Fun fun,
			String interruptedElement) throws Exception {
		handler.handleByStreaming(printer, out, reader, fun, interruptedElement);
	}
}
