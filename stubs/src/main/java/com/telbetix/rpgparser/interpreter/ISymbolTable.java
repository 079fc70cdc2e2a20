/* Stand-in for the RPG interpreter (not served by any registry): only what the callers use. */
package com.telbetix.rpgparser.interpreter;

import java.util.Map;

/** The variables of a running program and their current values. */
public interface ISymbolTable {

    Map<DataDefinition, Value> getValues();

    DataDefinition dataDefinitionByName(String name);

    void set(DataDefinition data, Value value);
}
