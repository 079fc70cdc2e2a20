package com.telbetix.kokos.sdk.events.model;

import java.util.Map;

/**
 * The data of an audited business event: the object before and after the operation (null when it
 * didn't exist) and how the operation ended.
 */
public record TelbetixBusinessAuditData(Map<String, Object> before, Map<String, Object> after, TelbetixBusinessAuditDataMeta meta) {
}
