package com.telbetix.kokos.copy.rites;

/**
 * An element of a sector: description, standard field (TTLIBE), user, cancelled flag, element code.
 */
public record RitesTabelRecord(String desc, String libe, String user, String cancelled, String element) {
}
