/*
 * Converts a raw document field to its string form, keeping null as null.
 */
package com.telbetix.kokos.entity;

final class MongoDocumentMapper {

    private MongoDocumentMapper() {
    }

    static String asString(Object value) {
        return value == null ? null : value.toString();
    }
}
