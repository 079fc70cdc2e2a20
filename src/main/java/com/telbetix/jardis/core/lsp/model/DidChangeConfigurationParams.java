package com.telbetix.jardis.core.lsp.model;

/**
 * The parameters of a change configuration notification.
 */
public class DidChangeConfigurationParams {

}
