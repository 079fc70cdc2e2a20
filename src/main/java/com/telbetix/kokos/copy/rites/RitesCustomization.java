package com.telbetix.kokos.copy.rites;

/**
 * The assumed objects of the installation (B£2 settings): nation and company.
 */
public record RitesCustomization(String nation, String company) {
}
