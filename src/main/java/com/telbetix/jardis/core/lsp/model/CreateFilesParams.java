package com.telbetix.jardis.core.lsp.model;

/**
 * Params of workspace/willCreateFiles and didCreateFiles; only acknowledged.
 */
public class CreateFilesParams {
}
