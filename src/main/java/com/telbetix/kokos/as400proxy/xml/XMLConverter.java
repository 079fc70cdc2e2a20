package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.as400proxy.model.UpdateServicePayload;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLEventReader;

/**
 * Converts an XML document into a data structure written to an output
 */
public class XMLConverter implements AutoCloseable {
	private final ExecutionContext context;

	private final TelbetixDataStructurePrinter printer;

	private final XMLEventReader reader;

	/**
	 * @param reader  the event reader
	 * @param printer the printer
	 * @param context the execution context.
	 */
	public XMLConverter(XMLEventReader reader, TelbetixDataStructurePrinter printer, ExecutionContext context) {
		this.reader = reader;
		this.printer = printer;
		this.context = context;
	}

	/**
	 * Parse the document and write out
	 *
	 * @param out the output.
	 * @param fun the fun
	 * @throws Exception in case of errors
	 */
	public void parseDocument(OutputStream out, Fun fun) throws Exception {
		// Delegates with an empty payload list, so no update-service payloads take part in
		// handling.
		parseDocument(out, fun, List.of());
	}

	/**
	 * Parse the document and write out
	 *
	 * @param out the output.
	 * @param fun the fun
	 * @throws Exception in case of errors
	 */
	public void parseDocument(OutputStream out, Fun fun, List<UpdateServicePayload> updateServicePayloads)
			throws Exception {
		// A new handler is built per call; passing null as the interrupted element means the whole
		// document is read to its end.
		new XMLTelbetixDataStructureHandler(updateServicePayloads, context).handleByStreaming(printer, out, reader, fun, null);
	}

	@Override
	public void close() throws Exception {
		// Only the reader is closed; the output stream passed to parseDocument stays open and
		// belongs to the caller.
		reader.close();
	}

}
