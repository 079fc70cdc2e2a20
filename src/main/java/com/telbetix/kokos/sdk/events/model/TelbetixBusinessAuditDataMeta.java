package com.telbetix.kokos.sdk.events.model;

/**
 * What an audited business operation ended with (its level).
 */
public record TelbetixBusinessAuditDataMeta(TelbetixBusinessLevelData level) {
}
