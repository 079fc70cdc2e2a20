package com.telbetix.kokos.me.configuration;

/**
 * Configuration needed by the various service implementations.
 */
public interface IServiceConfiguration {
}
