package com.telbetix.kokos.copy.johndoe;

/**
 * The answer of B£AR14: whether the sector is wired ("S"/"N"), the element's description and
 * standard field (TTLIBE), indicator 35 (element not found) and 36.
 */
public record Bua3AR14Result(String tableExists, String decodification, String standardField, boolean in35, boolean in36) {
}
