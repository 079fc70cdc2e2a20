/*
 * Runs one client connection over a pair of streams carrying Content-Length framed JSON messages,
 * as LSP and DAP use. run() loops: it reads a header, then exactly that many body bytes, and hands
 * each payload to a ChannelCallback. It creates that callback, together with the configured or
 * default handler, from the first non-empty payload. The channel also acts as the callback's
 * helper for sending framed replies. The loop ends when the callback reports client shutdown or a
 * read fails. shutdown() then cleans up the callback, closes both streams and passes the channel
 * id to the onShutdowned listener.
 */
package com.telbetix.jardis.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telbetix.jardis.core.dap.handler.DapChannelCallback;
import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.lsp.handler.LspChannelCallback;
import com.telbetix.jardis.core.lsp.handler.LspHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSCodeChannel implements Runnable, ChannelCallbackHelper {

	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final JardisConfiguration configuration;
	/**
	 * Stays null until the first non-empty payload arrives; from then on, every payload goes to
	 * the same callback.
	 */
	private ChannelCallback channelCallback;
	private final String id = UUID.randomUUID().toString();
	/**
	 * Set by the client-shutdown listener or by shutdown(). It is checked before each read and
	 * suppresses error logging once closing has begun.
	 */
	private boolean shutdowned;
	/**
	 * The listeners default to no-ops, so callers need not register them. onShutdowned receives
	 * this channel's id.
	 */
	private Consumer<String> onShutdowned = id -> {
	};
	private Consumer<Handler> onHandlerCreation = handler -> {
	};

	private Handler handler;

	private Runnable onReadyForClientPaylodReading = () -> {
	};

	private static final Logger LOGGER = LoggerFactory.getLogger(VSCodeChannel.class);
	/**
	 * Captures the header value: "Content-Length: 123" yields 123. At least one whitespace
	 * character must follow the colon.
	 */
	private static final Pattern CONTENT_LENGTH_PATTERN = Pattern.compile("Content-Length:\\s+(\\d+)");
	/**
	 * Upper bound on the read buffer; longer bodies are read in chunks of at most this size.
	 */
	private static final int RECEIVE_BUFFER_SIZE = 8192;

	public VSCodeChannel(InputStream inputStream, OutputStream outputStream, JardisConfiguration configuration) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.configuration = configuration;
	}

	public String getId() {
		return id;
	}

	public void setOnShutdowned(Consumer<String> onShutdowned) {
		this.onShutdowned = onShutdowned;
	}

	public void setOnReadyForClientPaylodReading(Runnable onReadyForClientPaylodReading) {
		this.onReadyForClientPaylodReading = onReadyForClientPaylodReading;
	}

	@Override
	public JardisConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void run() {
		LOGGER.debug("Start receiving payloads loop");
		// The listener runs once, on the run() thread, before the first header is read.
		onReadyForClientPaylodReading.run();
		try {
			while (!shutdowned) {
				// Header and body are read in turn, and any IOException here ends the loop.
				String payload = receivePayload(getContentLength());
				// The first payload decides the protocol: LSP messages carry "jsonrpc", DAP ones don't
				if (!payload.isEmpty() && channelCallback == null) {
					LOGGER.debug("Creating ChannelCallback for message: {}", payload);
					JsonElement receivedPayload = JsonParser.parseString(payload);
					// The payload must be a JSON object. getAsJsonObject throws for an array or a
					// primitive, and the Throwable catch then ends the loop.
					JsonElement jsonrpc = receivedPayload.getAsJsonObject().get("jsonrpc");
					if (jsonrpc != null) {
						this.channelCallback = new LspChannelCallback();
						Class<? extends LspHandler> lspHandler = configuration.getLspHandler();
						if (lspHandler != null) {
							// newInstance needs an accessible no-arg constructor, and its
							// exceptions end the loop through the Throwable catch. handler is
							// assigned before onInit runs, so getHandler already returns it.
							channelCallback.onInit(this, handler = lspHandler.newInstance());
						} else {
							LOGGER.warn("Lsp handler not specified in configuration creating default");
							channelCallback.onInit(this, handler = new LspHandler() {
							});
						}
						// The listener sees the handler only after onInit has run.
						onHandlerCreation.accept(handler);
					} else {
						this.channelCallback = new DapChannelCallback();
						Class<? extends DapHandler> dapHandler = configuration.getDapHandler();
						if (dapHandler != null) {
							channelCallback.onInit(this, handler = dapHandler.newInstance());
						} else {
							LOGGER.warn("Dap handler not specified in configuration creating default");
							channelCallback.onInit(this, handler = new DapHandler() {
							});
						}
						onHandlerCreation.accept(handler);
					}
					// This is registered once, when the callback is created. The signal only sets
					// the flag, so the loop exits after the current payload has been handled.
					channelCallback.clientShutdowining(concreteChannelCallbak -> {
						LOGGER.info("Client shutdown");
						LOGGER.debug("stackTrace: {}", new Exception(""));
						shutdowned = true;
					});
				}
				// Every payload is passed on, including the one that chose the protocol.
				channelCallback.handleReceivedPayload(payload);
			}
		} catch (IOException e) {
			// Errors raised after shutdown began come from the closed streams and are not logged.
			if (!shutdowned) {
				LOGGER.error(e.getMessage(), e);
			}
			return;
		} catch (Throwable e) {
			if (!shutdowned) {
				LOGGER.error(e.getMessage(), e);
			}
			return;
		} finally {
			// Runs on every exit path, whether the loop ends normally or through an error.
			shutdown();
		}
	}

	@Override
	public void sendPayload(Object payload) throws IOException {
		// A new Gson with default settings is created for every send.
		String responsePayload = new Gson().toJson(payload);
		LOGGER.debug("responsePayload: {}", responsePayload);
		StringBuilder sb = new StringBuilder();
		// The length counts UTF-8 bytes, not chars. For example, {"a":"é"} is 9 chars but 10
		// bytes.
		sb.append("Content-Length: ").append(responsePayload.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
		// This empty line separates the header from the body, which is what getContentLength waits
		// for when reading.
		sb.append("\r\n");
		sb.append(responsePayload);
		LOGGER.debug("message: {}", sb);
		outputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		outputStream.flush();
	}

	public void shutdown() {
		// The flag is set first so that the read loop stops and errors from the streams closed
		// below are not logged by run().
		this.shutdowned = true;
		if (channelCallback != null) {
			channelCallback.cleanup();
		}
		try {
			outputStream.close();
		} catch (IOException e) {
		}
		try {
			inputStream.close();
		} catch (IOException e) {
		}
		// The listener receives the id only after both streams are closed.
		onShutdowned.accept(id);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{ id=" + id + "}";
	}

	// Reads the header up to the blank line and extracts the Content-Length value
	private int getContentLength() throws IOException {
		StringBuilder headerMessage = new StringBuilder();
		int lineFeedFound = 0;
		// Counts consecutive LF bytes and skips CR, so "Content-Length: 12\r\n\r\n" reaches 2 on
		// the second LF. Any other character resets the count to 0.
		while (lineFeedFound < 2) {
			int read = inputStream.read();
			if (read == -1) {
				throw new IOException("End of stream reached while reading header");
			}
			char c = (char) read;
			if (c == '\n') {
				lineFeedFound++;
				headerMessage.append(c);
				continue;
			} else if (c != '\r') {
				lineFeedFound = 0;
				headerMessage.append(c);
			}

		}

		// find() searches the whole header, so other header lines may come before or after the
		// Content-Length line.
		Matcher m = CONTENT_LENGTH_PATTERN.matcher(headerMessage.toString());
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		}
		throw new IOException(headerMessage + " does not match " + CONTENT_LENGTH_PATTERN);
	}

	protected String receivePayload(int contentLength) throws IOException {
		// Example: 20000 bytes give an 8192-byte buffer and reads of at most 8192, 8192 and 3616.
		// A length of 0 reads nothing and returns an empty string.
		int bufferSize = Math.min(contentLength, RECEIVE_BUFFER_SIZE);
		byte[] buff = new byte[bufferSize];
		ByteArrayOutputStream received = new ByteArrayOutputStream(bufferSize);
		int waitBytes = contentLength;
		while (waitBytes > 0) {
			// read may return fewer bytes than requested, so waitBytes tracks how many bytes
			// remain.
			int readed = inputStream.read(buff, 0, Math.min(waitBytes, buff.length));
			if (readed == -1) {
				throw new IOException("End of stream reached while reading payload");
			}
			received.write(buff, 0, readed);
			waitBytes -= readed;
		}
		// Decoding only after all bytes are collected keeps multi-byte UTF-8 characters intact
		// even when a read splits them.
		return new String(received.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Must be set before run() creates the handler, or the listener is never notified.
	 */
	public void handlerCreation(Consumer<Handler> handlerCreation) {
		this.onHandlerCreation = handlerCreation;
	}

	/**
	 * Null until the first non-empty payload has been received.
	 */
	public Handler getHandler() {
		return handler;
	}

}
