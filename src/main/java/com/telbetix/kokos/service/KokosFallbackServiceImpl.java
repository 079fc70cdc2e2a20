package com.telbetix.kokos.service;

/**
 * The fallback the SDK's ServiceCaller looks up by this name: a FUN whose service has no class of
 * its own runs as the Java service found by its signature, else as the RPGLE program of that name.
 */
public class KokosFallbackServiceImpl extends KokosSignatureFallbackServiceImpl {
}
