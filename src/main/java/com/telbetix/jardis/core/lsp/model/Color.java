package com.telbetix.jardis.core.lsp.model;

/**
 * Represents a color.
 */
public class Color {

}
