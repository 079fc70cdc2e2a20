package com.telbetix.jardis.core.dap.model;

/**
 * Response to <code>Attach</code> request. This is just an acknowledgement, so no body field is required.
 */
public class AttachResponse extends Response {
}
