package com.telbetix.kokos.as400proxy.xml;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.io.OutputStream;

import javax.xml.stream.XMLEventReader;

/**
 * Converts a host XML document into a data structure of the FUN's component, either built whole or
 * written through a printer as it is read; reading stops at the end of interruptedElement, when given.
 */
public interface XMLTelbetixDataStructureHandlerInterface<T> {

	/**
	 * A null interruptedElement means reading to the end of the stream.
	 */
	T handle(XMLEventReader reader, Fun fun, String interruptedElement) throws Exception;

	/**
	 * Writes to out as it reads, so a failure can leave partial output behind.
	 */
	void handleByStreaming(TelbetixDataStructurePrinter printer, OutputStream out, XMLEventReader reader, Fun fun,
			String interruptedElement) throws Exception;
}
