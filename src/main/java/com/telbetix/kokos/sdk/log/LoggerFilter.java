/*
 * Logback filter that accepts or denies each event by its logger name and by the environment that
 * LoggerManager puts in the MDC. Each regex left null sets no limit, so with neither one set every
 * event is accepted.
 */
package com.telbetix.kokos.sdk.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class LoggerFilter extends Filter<ILoggingEvent> {
	private String includeLoggerRegexp = null;
	private String includeEnvRegexp = null;

	//Accetta l'evento se nome del logger e ambiente (da MDC) corrispondono alle regexp configurate, se presenti
	@Override
	public FilterReply decide(ILoggingEvent iLoggingEvent) {
		String environment = iLoggingEvent.getMDCPropertyMap() != null ? iLoggingEvent.getMDCPropertyMap().get(LoggerManager.MDC_ENVIRONMENT) : null;
		String loggerName = iLoggingEvent.getLoggerName();
		// An event with no logger name passes. matches needs the whole name to fit, so pattern
		// com\..* accepts com.a.B but rejects org.c.D.
		boolean loggerNameIsAllowed = loggerName == null ||
				getIncludeLoggerRegexp() == null ||
				loggerName.matches(getIncludeLoggerRegexp());
		// Events with no environment, or a blank one, pass, so logging done before setMDCArgument
		// is not dropped by this check.
		boolean environmentIsAllowed = environment == null ||
				environment.isBlank() ||
				getIncludeEnvRegexp() == null ||
				environment.matches(getIncludeEnvRegexp());

		if (loggerNameIsAllowed && environmentIsAllowed) {
			return FilterReply.ACCEPT;
		} else {
			return FilterReply.DENY;
		}
	}

	public String getIncludeLoggerRegexp() {
		return includeLoggerRegexp;
	}

	public void setIncludeLoggerRegexp(String includeLoggerRegexp) {
		this.includeLoggerRegexp = includeLoggerRegexp;
	}


	public String getIncludeEnvRegexp() {
		return includeEnvRegexp;
	}

	public void setIncludeEnvRegexp(String includeEnvRegexp) {
		this.includeEnvRegexp = includeEnvRegexp;
	}
}
