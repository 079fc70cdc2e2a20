package com.telbetix.kokos.sdk.entity.model.descriptors;

// @formatter:off
public record ActionDescriptor(
    String id,
    String description,
    String exec,
    String icon
) {
}

// @formatter:on
