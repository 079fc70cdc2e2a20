package com.telbetix.kokos.sdk.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.spi.FilterReply;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/** logback.xml's filter: the loggers and the environments (the app LoggerManager puts in MDC) it lets through. */
class LoggerFilterTest {

    private static FilterReply decide(LoggerFilter filter, String logger) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        return filter.decide(new LoggingEvent(null, context.getLogger(logger), Level.INFO, "m", null, null));
    }

    @Test
    void theEnvironmentIsTheAppInMdcAndTheWholeNameMustMatch() {
        LoggerFilter filter = new LoggerFilter();
        filter.setIncludeLoggerRegexp("com\\.telbetix\\..*");
        filter.setIncludeEnvRegexp("sales");
        MDC.clear();
        assertEquals(FilterReply.ACCEPT, decide(filter, "com.telbetix.x"));
        assertEquals(FilterReply.DENY, decide(filter, "org.com.telbetix.x"));
        LoggerManager.setMDCArgument("s-1", "sales", "JOHN", "F(EXB;S;F)");
        assertEquals(FilterReply.ACCEPT, decide(filter, "com.telbetix.x"));
        LoggerManager.setMDCArgument("s-1", "standard", "JOHN", "F(EXB;S;F)");
        assertEquals(FilterReply.DENY, decide(filter, "com.telbetix.x"));
    }
}
