/*
 * Exchanges request and reply messages with one IBM i session over a pair of data queues in a
 * fixed library, each named from a prefix plus the session id. init must follow setAs400 and
 * setId, since it builds both queues and the character converter from them. writeToQueue parses
 * the request's function string, splits its input into chunks and writes each encoded chunk to one
 * queue. readFromQueue then collects the reply from the other queue, joining entries until an end
 * marker. Both methods drop the data queue service on any failure and rethrow it as
 * CommunicationException.
 */
package com.telbetix.as400.telbetix.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.QSYSObjectPathName;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

public class QueueHandler {
	private static final String QUEUE_LIB = "SMEUPUIDQ";
	private static final String OUT_QUEUE_PREFIX = "ESTC";
	private static final String IN_QUEUE_PREFIX = "ECTS";
	/**
	 * Characters 63 to 72 of each reply entry hold the part marker, and everything from index 73
	 * on is content.
	 */
	private static final int HEADER_LENGTH = 73;
	/**
	 * Longest input slice sent in one queue entry; longer inputs are sent as several writes.
	 */
	private static final int INPUT_MAX_LENGTH = 25_000;
	private AS400 as400;
	private String id;
	private DataQueue inQueue;
	private DataQueue outQueue;
	private Logger logger;

	private CharConverter charConverter;
	private com.ibm.as400.access.Record record = null;
	private InputCalculator inputCalculator;
	private static final org.slf4j.Logger UTIL_LOGGER = LoggerFactory.getLogger(QueueHandler.class);
	/**
	 * Seconds to wait for each reply entry: 30*60 = 1800, half an hour.
	 */
	private static final int TIMEOUT = 30*60;

	private DataQueue createInQueue() {
		return createDataQueue(IN_QUEUE_PREFIX);
	}

	private DataQueue createOutQueue() {
		return createDataQueue(OUT_QUEUE_PREFIX);
	}

	private DataQueue createDataQueue(String queuePrefix) {
		return new DataQueue(as400, new QSYSObjectPathName(QUEUE_LIB, queuePrefix + id, "DTAQ").getPath());
	}

	public AS400 getAs400() {
		return as400;
	}

	public String getId() {
		return id;
	}

	private DataQueue getInQueue() {
		return inQueue;
	}

	private DataQueue getOutQueue() {
		return outQueue;
	}

	public void init() {
		this.inQueue = createInQueue();
		this.outQueue = createOutQueue();
		try {
			// If the system CCSID has no supported encoding, the error is only printed and
			// charConverter stays null.
			charConverter = new CharConverter(getAs400().getCcsid());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public String readFromQueue(Request request) throws CommunicationException {
		// When a logger is set, the request is logged once before reading and once after, with its
		// duration and response.
		Logger logger = getLogger();
		if (null != logger)
			logger.log(request);
		
		String buffer = "";
		DataQueue dataQueue = getOutQueue();
		int i = 0;
		try {
			while (true) {
				i++;
				// read blocks for up to TIMEOUT seconds and returns null if nothing arrives; that
				// null becomes an error, which the catch below rethrows as CommunicationException.
				DataQueueEntry dataQueueEntry = dataQueue.read(TIMEOUT);
				if (null == dataQueueEntry)
					throw new RuntimeException("No response received from the queue \"" + dataQueue.getName() + "\" within " + TIMEOUT + " seconds");
				String row = getCharConverter().byteArrayToString(dataQueueEntry.getData());
				
				// Only FUN and COM messages use the header protocol; for any other type the loop
				// ends after one entry, without parsing a header.
				if (!("FUN".equals(request.getFunAsObject().getMessaggio()) || "COM".equals(request.getFunAsObject().getMessaggio())))
					break;
				
				if (row.length() < HEADER_LENGTH)
					throw new RuntimeException("Response with buffer shorter then " + HEADER_LENGTH + "(byte): " + row);
				// For example, an 80-character entry whose characters 63 to 72 read FINE adds its
				// last 7 characters, trimmed, and ends the reply; any other marker keeps the loop
				// reading.
				String header = row.substring(63, HEADER_LENGTH).trim(); //TODO: Use a constant for header index
				String content = row.substring(HEADER_LENGTH).trim();
				buffer += content;
				if ("FINE".equalsIgnoreCase(header))
					break;
			}
		} catch (Exception ex) {
			// The data queue service is dropped before any failure, the timeout included, is
			// rethrown.
			getAs400().disconnectService(AS400.DATAQUEUE);
			throw new CommunicationException(ex);
		}
		
		UTIL_LOGGER.trace("Number of iteration: " + i);
		if (null != logger) {
			// Duration runs from the start time set in writeToQueue to the end of this read.
			request.setDuration(System.currentTimeMillis() - request.getStartTime());
			request.setResponse(buffer);
			logger.log(request);
		}
		return buffer;
	}

	public void setAs400(AS400 as400) {
		this.as400 = as400;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void writeToQueue(Request request) throws CommunicationException {
		UTIL_LOGGER.debug(request.getFun());
		// The start time and queue id are stored on the request for readFromQueue's logging.
		request.setStartTime(System.currentTimeMillis());
		request.setQueueId(getId());
		
		FUN fun = new FUNParser().parse(request.getFun());
		// The parsed FUN is kept on the request because readFromQueue checks its message type.
		request.setFunAsObject(fun);
		
		String input = fun.getInput();
		
		UTIL_LOGGER.debug("Trovato input con lunghezza: " + input.length());
		
		// The \G lookbehind splits after every INPUT_MAX_LENGTH characters, so 60,000 characters
		// give chunks of 25,000, 25,000 and 10,000. An empty input yields one empty chunk, so one
		// entry is still written.
		String[] inputArray = input.split("(?<=\\G.{" + INPUT_MAX_LENGTH + "})");
		
		Iterator<String> inpsIterator = Arrays.stream(inputArray).iterator();
		while (inpsIterator.hasNext()) {
			String inp = inpsIterator.next();
			fun.setInput(inp);
			try {
				// The same FUN is reused with its input swapped for each chunk, and the second
				// argument is true for every chunk except the last.
				byte[] bs = getInputCalculator().toByte(fun, inpsIterator.hasNext());
				getInQueue().write(bs);
			} catch (Exception ex) {
				getAs400().disconnectService(AS400.DATAQUEUE);
				throw new CommunicationException(ex);
			}
		}
	}

	private InputCalculator getInputCalculator() {
		// Created once on first use with the system CCSID of that moment; later CCSID changes do
		// not reach it.
		if (null == inputCalculator) {
			inputCalculator = new InputCalculator();
			inputCalculator.setCcsid(getAs400().getCcsid());
		}
		return inputCalculator;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	com.ibm.as400.access.Record getRecord() {
		return record;
	}

	void setRecord(com.ibm.as400.access.Record record) {
		this.record = record;
	}

	public CharConverter getCharConverter() {
		return charConverter;
	}

	public void setCharConverter(CharConverter charConverter) {
		this.charConverter = charConverter;
	}

}
