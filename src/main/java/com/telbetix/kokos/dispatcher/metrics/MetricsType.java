/*
 * Keys for counters in Metrics; FUN_COUNTER maps to kokos_fun_counter.
 */
package com.telbetix.kokos.dispatcher.metrics;

public enum MetricsType {
    FUN_COUNTER
}
