package com.telbetix.kokos.sdk.model.data;

/**
 * How the sub-sections of a layout section are shown.
 */
public enum TelbetixLayoutSectionType {
    TAB
}
