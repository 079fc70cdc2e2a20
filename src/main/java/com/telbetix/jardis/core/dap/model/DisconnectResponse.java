package com.telbetix.jardis.core.dap.model;

/**
 * Response to 'disconnect' request. This is just an acknowledgement, so no body field is required.
 */
public class DisconnectResponse extends Response {
}
