/*
 * Supplies the SLF4J loggers used for Jariko's log channels and a separate logger for reload
 * database events. One shared instance is obtained through getInstance. Channel loggers are cached
 * by name on first request, and the reload logger is built lazily on the first getReloadLogger
 * call. getJarikoLoggingConfiguration turns on full console output only for the channels whose
 * logger has info enabled.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.dbnative.log.LoggingEvent;
import com.telbetix.dbnative.log.LoggingLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoLoggerUtils {

    /**
     * All the channels through which Jariko logs
     */
    private enum Channel {
        /**
         * Each name is used both for the "jariko.<name>" logger and as the prefix of its property
         * keys.
         */
        data, loop, expression, statement, performance, resolution, error, analytics;
    }

    private final static JarikoLoggerUtils INSTANCE = new JarikoLoggerUtils();

    final static class ReloadLoggerWrapper {
        private final Logger logger;
        private final com.telbetix.dbnative.log.Logger reloadLogger;

        /**
         * The level is the most verbose one enabled on the "reload" SLF4J logger, checked from
         * TRACE down to ERROR; if none is enabled it falls back to INFO.
         */
        ReloadLoggerWrapper() {
            logger = LoggerFactory.getLogger("reload");
            LoggingLevel level;

            if (logger.isTraceEnabled()) {
                level = LoggingLevel.TRACE;
            } else if (logger.isDebugEnabled()) {
                level = LoggingLevel.DEBUG;
            } else if (logger.isInfoEnabled()) {
                level = LoggingLevel.INFO;
            } else if (logger.isWarnEnabled()) {
                level = LoggingLevel.WARN;
            } else if (logger.isErrorEnabled()) {
                level = LoggingLevel.ERROR;
            } else {
                level = LoggingLevel.INFO;
            }

            // Formats each event as "[key][call][file] * message elapsed"; the elapsed part
            // appears only for measured events, e.g. an elapsed time of 12 gives "12 ms",
            // otherwise it is empty.
            reloadLogger = new com.telbetix.dbnative.log.Logger(level, (Function1<LoggingEvent, Unit>) loggingEvent -> {
                        String msg = String.format("[%s][%s][%s] * %s %s",
                                loggingEvent.getEventKey(),
                                loggingEvent.getNativeMethodCall(),
                                loggingEvent.getFileName(),
                                loggingEvent.getMessage(),
                                loggingEvent.isMeasuredEvent() ? loggingEvent.getElapsedTime() + " ms" : ""
                        );

                        // Switches on the level fixed at construction, not on anything in the
                        // event, so every event is written at that one level; INFO ends up in the
                        // default branch.
                        switch (level) {
                            case TRACE:
                                logger.trace(msg);
                                break;
                            case DEBUG:
                                logger.debug(msg);
                                break;
                            case WARN:
                                logger.warn(msg);
                                break;
                            case ERROR:
                                logger.error(msg);
                                break;
                            default:
                                logger.info(msg);
                                break;
                        }

                        return Unit.INSTANCE;
                    }
            );
        }
    }

    /**
     * Cache of channel loggers keyed by full logger name.
     */
    private final Map<String, Logger> jarikoLoggers = new HashMap<>();
    /**
     * Empty until getReloadLogger first creates the wrapper.
     */
    private final AtomicReference<ReloadLoggerWrapper> reloadLoggerWrapper = new AtomicReference<>();

    /**
     * Minimum and default logging configuration valid to obtain
     * printing on the standard output
     */
    public Properties getJarikoLoggingConfiguration() {
        Properties conf = new Properties();
        // Data log fields are separated by a tab.
        conf.setProperty("logger.data.separator", "\t");

        for (Channel channel : Channel.values()) {
            // Channels whose logger has info disabled get no properties at all.
            if (getJarikoLoggerByChannel(channel.name()).isInfoEnabled()) {
                conf.setProperty(channel.name() + ".level", "all");
                conf.setProperty(channel.name() + ".output", "console");
            }
        }

        return conf;
    }

    /**
     * Return the logger for the requested channel.
     *
     * @param channel channel name
     * @return return the logger for the requested channel.
     */
    public Logger getJarikoLoggerByChannel(String channel) {
        String name = "jariko." + channel;
        // For example "data" maps to "jariko.data"; that logger is created once and then reused.
        return jarikoLoggers.computeIfAbsent(name, LoggerFactory::getLogger);
    }

    /**
     * Return the logger configured to log reload information.
     * This logger will be independent to the Jariko standard logger.
     *
     * @return return the logger for the reload channel.
     */
    public com.telbetix.dbnative.log.Logger getReloadLogger() {
        // The first call builds the wrapper, which fixes the reload logging level from the
        // configuration in effect at that moment.
        if (reloadLoggerWrapper.get() == null) {
            reloadLoggerWrapper.set(new ReloadLoggerWrapper());
        }
        return reloadLoggerWrapper.get().reloadLogger;
    }

    public static JarikoLoggerUtils getInstance() {
        return INSTANCE;
    }
}
