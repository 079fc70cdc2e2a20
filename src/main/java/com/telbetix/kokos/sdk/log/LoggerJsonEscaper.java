/*
 * Logback converter that writes the text of its wrapped pattern as a JSON string literal, with
 * quotes and escapes, so it can sit inside a JSON log line. If Jackson fails, the text is written
 * unchanged.
 */
package com.telbetix.kokos.sdk.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.CompositeConverter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

public class LoggerJsonEscaper extends CompositeConverter<ILoggingEvent> {
	@Override
	protected String transform(ILoggingEvent event, String in) {
		try {
			ObjectWriter ow = new ObjectMapper().writer();
			return ow.writeValueAsString(in);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return in;
	}
}
