package com.telbetix.jardis.jariko.commons;

/**
 * What the program hosting Jardis answers when a debug session starts.
 */
public class OnStartDapSessionResult {
}
