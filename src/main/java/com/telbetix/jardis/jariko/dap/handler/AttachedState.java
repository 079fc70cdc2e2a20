package com.telbetix.jardis.jariko.dap.handler;

/**
 * Where a debug session stands towards the programs run by its host: detached until an attach
 * request, attached while it waits for one, debugging while one runs, debugged when it ended.
 */
public enum AttachedState {
    /**
     * Only detached makes consume refuse a program; the other three states accept one.
     */
    debugging, attached, detached, debugged
}
