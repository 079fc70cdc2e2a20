package com.telbetix.jardis.core.lsp.model;

/**
 * An action of window/showMessageRequest; not read by this server.
 */
public class MessageActionItem {
}
