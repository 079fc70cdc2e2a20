package com.telbetix.jardis.core.dap.model;

/**
 * Response to 'configurationDone' request. This is just an acknowledgement, so no body field is required.
 */
public class ConfigurationDoneResponse extends Response{
}
