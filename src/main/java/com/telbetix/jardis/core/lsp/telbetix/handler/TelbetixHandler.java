package com.telbetix.jardis.core.lsp.telbetix.handler;

import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.telbetix.model.ReadFileParams;

/**
 * Telbetix Handler
 */
public interface TelbetixHandler {

    /**
     * Read file request
     * @param readFileParams the request parameters
     * @return the file content serialized as byte[]
     * @throws HandlingRequestError if an error occurs while byte[] content preparation
     */
    default byte[] readFile(ReadFileParams readFileParams) throws HandlingRequestError {
        // Default for implementations that do not override readFile: every call fails.
        throw new HandlingRequestError("Not implemented");
    }
}
