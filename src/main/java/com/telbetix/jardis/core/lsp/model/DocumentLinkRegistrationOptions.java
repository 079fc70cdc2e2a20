package com.telbetix.jardis.core.lsp.model;

public class DocumentLinkRegistrationOptions {
}
