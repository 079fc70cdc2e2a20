/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

/** A field of a data structure type: its name and type. */
public interface FieldType {

    String getName();

    Type getType();
}
